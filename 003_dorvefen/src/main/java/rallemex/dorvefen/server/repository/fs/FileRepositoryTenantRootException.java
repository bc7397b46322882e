package rallemex.dorvefen.server.repository.fs;

import rallemex.dorvefen.server.repository.RepositoryException;

/**
 * The root directory of a tenant is missing from the file system (the tenant home directory has
 * not been set up).
 */
public class FileRepositoryTenantRootException extends RepositoryException {
    private static final long serialVersionUID = -2310872094375021855L;

    /**
     * Thrown with the tenant root path as it was looked up; the message shows it between brackets.
     */
    public FileRepositoryTenantRootException(String tenantRootPath) {
        super("tenant root directory not found [" + tenantRootPath + "]");
    }
}
