package rallemex.dorvefen.server.repository.fs;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.server.repository.Repository;
import rallemex.dorvefen.server.repository.Session;

/**
 * A session on a file repository. Every change is written to the file system as it is made, so
 * there is nothing to commit nor to release.
 */
public class FileSession extends Session<FileNode> {

    /**
     * All arguments go to Session as given; the profile may be null.
     */
    public FileSession(Repository repository, boolean readOnly, String requestUser, String requestUserRole, @Nullable OlapRoleFlatDocsProfile profile) {
        super(repository, readOnly, requestUser, requestUserRole, profile);
    }

    @Override
    public void logout() {
        // nothing held to release
    }

    @Override
    protected void doCommit() {
        // the changes are already on the file system
    }
}
