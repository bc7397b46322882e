package rallemex.dorvefen.gwt.server.reporting.repository.common;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.RepositoryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers on the nodes of the docs repository (location and sharings).
 */
public abstract class OlapDocsHelper {

    private OlapDocsHelper() {
    }

    /**
     * True if node is parent itself or any node below it.
     */
    public static boolean isChildOf(Node parent, Node node) {
        final OlapPath parentPath = parent.getPath();
        final OlapPath nodePath = node.getPath();
        // Compares the paths only; the nodes are not read from the repository.
        return nodePath.startsWith(parentPath);
    }

    /**
     * True if node is below parent (parent itself excluded).
     */
    public static boolean isStrictlyChildOf(Node parent, Node node) {
        final OlapPath parentPath = parent.getPath();
        final OlapPath nodePath = node.getPath();
        // The size check excludes the parent itself: equal paths give false.
        return nodePath.size() > parentPath.size() && nodePath.startsWith(parentPath);
    }

    /**
     * The sharings (role permissions) set on the node itself; empty if none.
     */
    public static List<OlapDocsSharing> unmarshallSharings(Node node) throws OlapDocsErrorException {
        try {
            final List<OlapDocsSharing> sharings = node.unmarshallPermissions();
            // A null result becomes a new, modifiable empty list.
            return sharings != null ? sharings : new ArrayList<>();
        } catch (RepositoryException ex) {
            // Reported under the generic unexpected-repository-error code with the cause message.
            throw new OlapDocsErrorException(ex);
        }
    }

    public static boolean hasSharings(Node node) throws OlapDocsErrorException {
        return !unmarshallSharings(node).isEmpty();
    }

    /**
     * The '&lt;everybody&gt;' sharing applies to every role.
     */
    public static boolean isSharingEverybody(OlapDocsSharing sharing) {
        // Exact, case-sensitive match on the role name.
        return OlapDocsSharing.EVERYBODY.equals(sharing.getRoleName());
    }
}
