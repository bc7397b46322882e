/*
 * Abstract repository node bound to a session. Nearly every operation forwards to
 * session.repository, passing the session and this node, so subclasses supply only name, path and
 * modification dates. Each write operation first checks that the session is not read-only and
 * throws a RuntimeException if it is; reads skip that check. getPrimaryNodeType derives the node
 * kind from the directory flag and the name. getOwner walks up the path to find the user folder
 * that contains the node.
 */
package rallemex.dorvefen.server.repository;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.Nullable;

/**
 * SESSION fixes the session subtype so that session() returns it without a cast.
 */
public abstract class Node<SESSION extends Session> {
    protected final SESSION session;
    protected final boolean isDirectory;

    protected Node(SESSION session, boolean isDirectory) {
        this.session = session;
        this.isDirectory = isDirectory;
    }

    public SESSION session() {
        return session;
    }

    /**
     * Directories whose name ends with the report extension are dashboard labels, and other
     * directories are plain labels. Files named exactly the report definition name are dashboard
     * docs, and other files are plain docs.
     */
    public NodeType getPrimaryNodeType() throws RepositoryException {
        if (isDirectory()) {
            if (getName().endsWith(OlapDocsReportHelper.REPORT_EXTENSION)) {
                return NodeType.LABEL_DASHBOARD;
            } else {
                return NodeType.LABEL;
            }
        } else {
            if (getName().equals(OlapDocsReportHelper.REPORT_DEFINITION_NAME)) {
                return NodeType.DOC_DASHBOARD;
            } else {
                return NodeType.DOC;
            }
        }
    }

    public String getFileExtension() {
        // FilenameUtils returns the text after the last dot, or an empty string when there is
        // none; for example "sales.json" gives "json".
        return FilenameUtils.getExtension(getName().getName());
    }

    public abstract OlapPathEntry getName();

    public abstract OlapPath getPath();

    public abstract Date getLastModified();

    public abstract Date getLastModifiedX();

    public OlapPath getIdentifier() {
        return getPath();
    }

    public Node getParent() throws RepositoryException {
        return session.repository.getParent(session, this);
    }

    @Nullable
    public Node getParentX() throws RepositoryException {
        return session.repository.getParentX(session, this);
    }

    /**
     * Equality is decided by the repository's isSame. Its checked RepositoryException is wrapped
     * in a RuntimeException because equals cannot declare it.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Node) {
            try {
                return isSame((Node) obj);
            } catch (RepositoryException ex) {
                throw new RuntimeException(ex);
            }
        }
        return false;
    }

    public boolean isDirectory() throws RepositoryException {
        return isDirectory;
    }

    public boolean isSame(Node other) throws RepositoryException {
        return session.repository.isSame(session, this, other);
    }

    public boolean isChildOf(Node other) throws RepositoryException {
        return session.repository.isChildOf(session, this, other);
    }

    public Node addDirectory(OlapPath name) throws RepositoryException {
        assertReadWriteConnection("add-directory");
        return session.repository.addDirectory(session, this, name);
    }

    public Node addDirectories(@Nullable OlapPath path) throws RepositoryException {
        // A null path asks for nothing to be created, so this node is returned and no read-only
        // check is made.
        if (path == null) {
            return this;
        } else {
            assertReadWriteConnection("add-directories");
            return session.repository.addDirectories(session, this, true, path);
        }
    }

    public Node addFile(OlapPath name, boolean applyInheritedPermissions, String fileContent) throws RepositoryException {
        assertReadWriteConnection("add-file [1]");
        try {
            // The string is encoded as UTF-8 bytes and streamed into the InputStream overload.
            // Java always supports UTF-8, so the catch branch is not reached in practice.
            String encoding = "UTF-8";
            InputStream stream = new ByteArrayInputStream(fileContent.getBytes(encoding));
            return addFile(name, applyInheritedPermissions, stream);
        } catch (UnsupportedEncodingException ex) {
            throw new RepositoryException(ex);
        }
    }

    public Node addFile(OlapPath name, boolean applyInheritedPermissions, InputStream fileContent) throws RepositoryException {
        assertReadWriteConnection("add-file [2]");
        return session.repository.addFile(session, this, name, applyInheritedPermissions, fileContent);
    }

    public boolean hasNode(OlapPath relPath) throws RepositoryException {
        return session.repository.hasNode(session, this, relPath);
    }

    public boolean hasNode(OlapPathEntry relPath) throws RepositoryException {
        return session.repository.hasNode(session, this, OlapPath.create(relPath));
    }

    public Node getNode(OlapPath relPath) throws RepositoryException {
        return session.repository.getNode(session, this, relPath);
    }

    public Node getNode(OlapPathEntry relPath) throws RepositoryException {
        return session.repository.getNode(session, this, OlapPath.create(relPath));
    }

    public NodeIterator getNodes() throws RepositoryException {
        return session.repository.getChildNodes(session, this);
    }

    @Nullable
    public String getOwner(OlapPath[] users) throws RepositoryException {
        OlapPath path = getPath();
        for(OlapPath parentPath = path.getParent(); parentPath != null && !parentPath.isEmpty(); parentPath = parentPath.getParent()) {
            if (isUsers(users, parentPath)) {
                return path.getName().getName();
            } else {
                path = parentPath;
            }
        }
        return null;
    }

    /**
     * Both conditions must hold: the last entry of the path equals the users folder name, and the
     * path ends with one of the given user paths.
     */
    private static boolean isUsers(OlapPath[] users, OlapPath path) {
        String name = path.getName().getName();
        if (name.equals(OlapDocsRepository.NODE_IC3_REPORT_DATA_USERS_NAME.getName())) {
            for(OlapPath userP : users) {
                if (path.endsWith(userP)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * isApplyInheritedPermissions, hasPermissions and unmarshallPermissions each call this again,
     * so each triggers its own repository lookup.
     */
    public NodeMeta getMeta() throws RepositoryException {
        return session.repository.getMeta(session, this);
    }

    public boolean isApplyInheritedPermissions() throws RepositoryException {
        return getMeta().isApplyInheritedPermissions();
    }

    public boolean hasPermissions() throws RepositoryException {
        return getMeta().hasPermissions();
    }

    public void updatePermissions(List<OlapDocsSharing> sharings) throws RepositoryException {
        assertReadWriteConnection("update-permissions [1]");
        session.repository.updatePermissions(session, this, sharings);
    }

    public void updatePermissions(boolean applyInheritedPermissions, List<OlapDocsSharing> sharings) throws RepositoryException {
        assertReadWriteConnection("update-permissions [2]");
        session.repository.updatePermissions(session, this, applyInheritedPermissions, sharings);
    }

    /**
     * Either argument may be null; both are passed to the repository unchanged.
     */
    public void updatePermissionsX(@Nullable Boolean applyInheritedPermissions, @Nullable List<OlapDocsSharing> sharings) throws RepositoryException {
        assertReadWriteConnection("update-permissions [3]");
        session.repository.updatePermissionsX(session, this, applyInheritedPermissions, sharings);
    }

    public List<OlapDocsSharing> unmarshallPermissions() throws RepositoryException {
        return getMeta().getPermissions();
    }

    public void marshallDoc(String fileContent) throws RepositoryException {
        assertReadWriteConnection("save-content[ 1]");
        try {
            String encoding = "UTF-8";
            InputStream content = new ByteArrayInputStream(fileContent.getBytes(encoding));
            marshallDoc(content);
        } catch (UnsupportedEncodingException ex) {
            throw new RepositoryException(ex);
        }
    }

    public void marshallDoc(InputStream fileContent) throws RepositoryException {
        assertReadWriteConnection("save-content [2]");
        session.repository.updateDocContent(session, this, fileContent);
    }

    /**
     * Reads carry no read-only check. The repository fills the doc that the caller passes in, and
     * withFileData is forwarded as is.
     */
    public void unmarshallDoc(OlapDocsDoc doc, boolean withFileData) throws RepositoryException {
        session.repository.getDocContent(session, this, doc, withFileData);
    }

    /**
     * The operation label, such as "add-file [2]", shows in the message which overload hit the
     * read-only session.
     */
    private void assertReadWriteConnection(String operation) {
        if (session.isReadOnly()) {
            throw new RuntimeException("internal error: read-only connection (" + operation +  ")");
        }
    }

    @Override
    public String toString() {
        // If getPath throws a runtime exception, this falls back to Object's toString, so logging
        // a node does not throw for that reason.
        try {
            return getPath().toString();
        } catch (RuntimeException e) {
            return super.toString();
        }
    }
}
