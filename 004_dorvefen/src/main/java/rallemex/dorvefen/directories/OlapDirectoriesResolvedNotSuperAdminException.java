package rallemex.dorvefen.directories;

/**
 * An operation that needs the root (super admin) directories was asked from a tenant's ones.
 */
public class OlapDirectoriesResolvedNotSuperAdminException extends Exception {
    private static final long serialVersionUID = 3141437203925315051L;

    /**
     * Checked, so callers have to handle the tenant case explicitly.
     */
    public OlapDirectoriesResolvedNotSuperAdminException(String message) {
        super(message);
    }
}
