package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

import org.jetbrains.annotations.Nullable;
import rallemex.common.olap.OlapEntityType;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSession;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSessionR;
import rallemex.dorvefen.server.repository.Binary;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.NodeIterator;
import rallemex.dorvefen.server.repository.PathNotFoundException;
import rallemex.dorvefen.server.repository.RepositoryException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The gizmos (applications, dashboards, gadgets) of one type: JSON files named
 * "&lt;name&gt;&lt;type extension&gt;" in folders below the gizmos root of the type. The paths
 * given and returned are relative to that root; a gizmo path may omit the type extension.
 */
public class OlapDocsGizmosRepositoryHelper {

    /**
     * Decides the file extension, the gizmos root and the file type reported (see fileType); one
     * helper serves one type.
     */
    private final OlapDocsGizmoEntityType type;

    private final OlapDocsRepository docs;

    public OlapDocsGizmosRepositoryHelper(OlapDocsGizmoEntityType type, OlapDocsRepository docs) {
        this.type = type;
        this.docs = docs;
    }

    public OlapDocsRepository getDocs() {
        return docs;
    }

    // roots

    public Node gizmosRoot(OlapDocsSessionR session) throws OlapDocsErrorException {
        return session.getNodeRootReportGizmosEntity(type);
    }

    public Node gizmosRootShared(OlapDocsSessionR session) throws OlapDocsErrorException {
        return session.getNodeRootReportGizmosEntityShared(type);
    }

    public Node gizmosRootUsers(OlapDocsSessionR session) throws OlapDocsErrorException {
        return session.getNodeRootReportGizmosEntityUsers(type);
    }

    // read

    /**
     * The gizmos and folders (below path, root if null) whose name contains the pattern, at most
     * max of them; the folders the user cannot see are not searched.
     */
    public List<OlapDocsGizmoName> searchGizmoNames(OlapDocsSessionR session, @Nullable OlapPath path, String pattern,
                                                   boolean folderOnly, int max, boolean withImage) throws OlapDocsErrorException {
        // Names are made relative to the gizmos root even when the search starts below it.
        final Node root = gizmosRoot(session);
        // The path may name a gizmo without its extension (see existing).
        final Node from = path == null || path.isEmpty() ? root : existing(session, root, path);
        final List<OlapDocsGizmoName> names = new ArrayList<>();
        search(session, root, from, pattern, folderOnly, max, withImage, names);
        return names;
    }

    /**
     * Depth first, in child order, stopping once names holds max entries; max of zero or less
     * returns nothing.
     */
    private void search(OlapDocsSessionR session, Node root, Node folder, String pattern, boolean folderOnly, int max,
                        boolean withImage, List<OlapDocsGizmoName> names) throws OlapDocsErrorException {
        for (Node child : children(folder)) {
            // Checked before each child, so a recursive call that filled the list also stops the
            // caller's loop.
            if (names.size() >= max) {
                return;
            }
            final boolean isFolder = isDirectory(child);
            if (isFolder) {
                final OlapDocsPermissions perms = session.getLabelNodePermissions(child, null);
                if (perms == null) {
                    continue;
                }
                final OlapDocsGizmoName name = toName(session, root, child, perms, withImage);
                if (name.isAccepting(pattern)) {
                    names.add(name);
                }
                // Descends even when the folder name does not match, so matching content in
                // non-matching folders is still found.
                search(session, root, child, pattern, folderOnly, max, withImage, names);
            } else if (!folderOnly && isGizmoFile(child)) {
                final OlapDocsPermissions perms = session.getDocNodePermissions(child, null);
                if (perms == null) {
                    continue;
                }
                final OlapDocsGizmoName name = toName(session, root, child, perms, withImage);
                if (name.isAccepting(pattern)) {
                    names.add(name);
                }
            }
        }
    }

    /**
     * The folder at path (root if null) with its visible children (recursively when all).
     */
    public OlapDocsGizmoName listGizmoNames(OlapDocsSessionR session, boolean all, @Nullable OlapPath path, boolean withImage) throws OlapDocsErrorException {
        final Node root = gizmosRoot(session);
        // Only a folder is accepted here; a gizmo path is rejected below as NODE_NOT_LABEL.
        final Node folder = path == null || path.isEmpty() ? root : existing(session, root, path);
        if (!isDirectory(folder)) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.NODE_NOT_LABEL, folder.getPath().toErrorPath());
        }
        // An invisible folder is still returned (with null permissions) but without its children.
        final OlapDocsPermissions perms = session.getLabelNodePermissions(folder, null);
        final OlapDocsGizmoName name = toName(session, root, folder, perms, withImage);
        if (perms != null) {
            list(session, root, folder, name, all, withImage);
        }
        return name;
    }

    private void list(OlapDocsSessionR session, Node root, Node folder, OlapDocsGizmoName parent, boolean all, boolean withImage) throws OlapDocsErrorException {
        for (Node child : children(folder)) {
            if (isDirectory(child)) {
                final OlapDocsPermissions perms = session.getLabelNodePermissions(child, null);
                if (perms != null) {
                    final OlapDocsGizmoName name = toName(session, root, child, perms, withImage);
                    parent.add(name);
                    // Without all only the direct children are added, and subfolders come back
                    // empty.
                    if (all) {
                        list(session, root, child, name, true, withImage);
                    }
                }
            } else if (isGizmoFile(child)) {
                final OlapDocsPermissions perms = session.getDocNodePermissions(child, null);
                if (perms != null) {
                    parent.add(toName(session, root, child, perms, withImage));
                }
            }
        }
    }

    public OlapDocsGizmoDefinition getGizmo(OlapDocsSessionR session, OlapPath path) throws OlapDocsErrorException {
        final Node root = gizmosRoot(session);
        // "a/b" and "a/b" plus the extension both open the same gizmo.
        final OlapPath gizmoPath = withExtension(path);
        final Node node;
        try {
            node = root.getNode(gizmoPath);
        } catch (PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_GIZMO_OPEN_NON_EXISTING, path.toErrorPath());
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
        // A folder whose name ends with the extension is not a gizmo.
        if (isDirectory(node)) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_GIZMO_OPEN_NON_EXISTING, path.toErrorPath());
        }
        final OlapDocsPermissions perms = session.getDocNodePermissions(node, null);
        if (perms == null) {
            // not revealing its existence
            throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_GIZMO_OPEN_NON_EXISTING, path.toErrorPath());
        }
        final String json = content(node);
        final OlapDocsGizmoName name = new OlapDocsGizmoName(
                fileType(), node.getName().getName(), parentPath(root, node), relPath(root, node),
                lastModified(node), perms, OlapDocsGizmoMeta.create(type, json, true));
        return new OlapDocsGizmoDefinition(name, json);
    }

    // write (folders)

    public OlapDocsGizmoNode createGizmoFolder(OlapDocsSession session, OlapPath toPath, String toNameError, OlapPath name) throws OlapDocsErrorException {
        // Reads and permission checks go through sessionR, and writes through session followed by
        // commit.
        final OlapDocsSessionR sessionR = session.asNoSave();
        final Node root = gizmosRoot(sessionR);
        // An empty toPath means the gizmos root.
        final Node to = toPath.isEmpty() ? root : existingFolder(sessionR, root, toPath, toNameError);
        assertFolderWritable(sessionR, to, toNameError);
        try {
            // An existing name is reported rather than reused by addDirectories.
            if (to.hasNode(name)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_FOLDER_EXISTING, name.toErrorPath());
            }
            final Node folder = to.addDirectories(name);
            session.commit();
            return toNode(root, folder);
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    public OlapDocsGizmoNode renameGizmoFolder(OlapDocsSession session, OlapPath fromPath, String fromNameError, OlapPath name) throws OlapDocsErrorException {
        final OlapDocsSessionR sessionR = session.asNoSave();
        final Node root = gizmosRoot(sessionR);
        final Node from = existingFolder(sessionR, root, fromPath, fromNameError);
        // The gizmos root itself can never be renamed, moved or deleted.
        if (from.getPath().equals(root.getPath())) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_WRITE_ACCESS, fromNameError);
        }
        // Renaming needs write access on both the folder and the folder holding it.
        assertFolderWritable(sessionR, from, fromNameError);
        final Node parent = parent(from);
        assertFolderWritable(sessionR, parent, fromNameError);
        final OlapPath to = parent.getPath().append(name);
        // The overwrite argument is false, so a rename onto an existing name always fails.
        return moveNode(session, root, from.getPath(), to, false, OlapDocsErrorCode.REPORT_RENAME_EXISTING);
    }

    public OlapDocsGizmoNode moveGizmoFolder(OlapDocsSession session, OlapPath toPath, String toNameError, OlapPath fromPath, String fromNameError) throws OlapDocsErrorException {
        final OlapDocsSessionR sessionR = session.asNoSave();
        final Node root = gizmosRoot(sessionR);
        final Node from = existingFolder(sessionR, root, fromPath, fromNameError);
        if (from.getPath().equals(root.getPath())) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_WRITE_ACCESS, fromNameError);
        }
        final Node to = toPath.isEmpty() ? root : existingFolder(sessionR, root, toPath, toNameError);
        assertFolderWritable(sessionR, from, fromNameError);
        assertFolderWritable(sessionR, parent(from), fromNameError);
        assertFolderWritable(sessionR, to, toNameError);
        // The folder keeps its name and only changes parent.
        final OlapPath dest = to.getPath().append(from.getName());
        // Moving "a" into "a/b" gives "a/b/a", which starts with "a" and is rejected.
        if (dest.startsWith(from.getPath())) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_PATH_INVALID, toNameError);
        }
        return moveNode(session, root, from.getPath(), dest, false, OlapDocsErrorCode.MOVE_EXISTING_DESTINATION);
    }

    public void deleteGizmoFolder(OlapDocsSession session, OlapPath path) throws OlapDocsErrorException {
        final OlapDocsSessionR sessionR = session.asNoSave();
        final Node root = gizmosRoot(sessionR);
        final Node folder = existingFolder(sessionR, root, path, path.toErrorPath());
        if (folder.getPath().equals(root.getPath())) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_WRITE_ACCESS, path.toErrorPath());
        }
        assertFolderWritable(sessionR, folder, path.toErrorPath());
        assertFolderWritable(sessionR, parent(folder), path.toErrorPath());
        try {
            // Permissions are checked only on the folder and its parent, not on its content.
            session.removeItem(folder.getPath());
            session.commit();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    // write (gizmos)

    /**
     * Saves the JSON content: save (path is the gizmo), saveAs/rename (path is the folder and
     * name the new gizmo name). An existing gizmo is only replaced when overwrite (or save).
     */
    public OlapDocsGizmoNode saveGizmo(OlapDocsSession session, OlapDocsGizmoSaveMode mode, boolean overwrite, OlapPath path,
                                       @Nullable String name, String content) throws OlapDocsErrorException {
        final OlapDocsSessionR sessionR = session.asNoSave();
        final Node root = gizmosRoot(sessionR);
        final OlapPath gizmoPath;
        // A null name falls back to treating path as the gizmo itself, whatever the mode.
        if (mode == OlapDocsGizmoSaveMode.save || name == null) {
            gizmoPath = withExtension(path);
        } else {
            gizmoPath = path.append(withExtension(OlapPathEntry.create(name)));
        }
        final OlapPath folderPath = gizmoPath.getParentOrRoot();
        final OlapPathEntry fileName = gizmoPath.getName();
        try {
            // Missing folders on the way are added rather than reported. The write check then runs
            // before anything is committed.
            final Node folder = folderPath.isEmpty() ? root : root.addDirectories(folderPath);
            assertFolderWritable(sessionR, folder, folderPath.toErrorPath());
            if (folder.hasNode(fileName)) {
                final Node existing = folder.getNode(fileName);
                // A folder already holding the target name cannot be replaced by a gizmo.
                if (isDirectory(existing)) {
                    throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_RENAME_IS_FOLDER, gizmoPath.toErrorPath());
                }
                // In save mode an existing gizmo is always replaced; in the other modes only when
                // overwrite is set.
                if (mode != OlapDocsGizmoSaveMode.save && !overwrite) {
                    throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_SAVE_AS_EXISTING, gizmoPath.toErrorPath());
                }
                // Replacing needs write access on the gizmo too; creating a new one only needs it
                // on the folder.
                assertFileWritable(sessionR, existing, gizmoPath.toErrorPath());
                existing.marshallDoc(content);
                session.commit();
                return toNode(root, existing);
            }
            final Node created = folder.addFile(fileName.toPath(), true, content);
            session.commit();
            return toNode(root, created);
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Moves the gizmo into the folder pathTo.
     */
    public OlapDocsGizmoNode moveGizmo(OlapDocsSession session, boolean overwrite, OlapPath path, OlapPath pathTo) throws OlapDocsErrorException {
        // Moves keep the gizmo's name; only the folder changes.
        final OlapDocsSessionR sessionR = session.asNoSave();
        final Node root = gizmosRoot(sessionR);
        final Node gizmo = existingFile(sessionR, root, path);
        final Node to = pathTo.isEmpty() ? root : existingFolder(sessionR, root, pathTo, pathTo.toErrorPath());
        // The gizmo, its current folder and the target folder must all be writable.
        assertFileWritable(sessionR, gizmo, path.toErrorPath());
        assertFolderWritable(sessionR, parent(gizmo), path.toErrorPath());
        assertFolderWritable(sessionR, to, pathTo.toErrorPath());
        return moveNode(session, root, gizmo.getPath(), to.getPath().append(gizmo.getName()), overwrite, OlapDocsErrorCode.MOVE_EXISTING_DESTINATION);
    }

    /**
     * Renames the gizmo (in its folder).
     */
    public OlapDocsGizmoNode renameGizmo(OlapDocsSession session, boolean overwrite, OlapPath path, String name) throws OlapDocsErrorException {
        final OlapDocsSessionR sessionR = session.asNoSave();
        final Node root = gizmosRoot(sessionR);
        final Node gizmo = existingFile(sessionR, root, path);
        final Node parent = parent(gizmo);
        assertFileWritable(sessionR, gizmo, path.toErrorPath());
        assertFolderWritable(sessionR, parent, path.toErrorPath());
        // The extension is appended when missing, so "q1" becomes "q1" plus the type extension.
        final OlapPath to = parent.getPath().append(withExtension(OlapPathEntry.create(name)));
        return moveNode(session, root, gizmo.getPath(), to, overwrite, OlapDocsErrorCode.REPORT_RENAME_EXISTING);
    }

    public void deleteGizmo(OlapDocsSession session, OlapPath path) throws OlapDocsErrorException {
        final OlapDocsSessionR sessionR = session.asNoSave();
        final Node root = gizmosRoot(sessionR);
        final Node gizmo = existingFile(sessionR, root, path);
        assertFileWritable(sessionR, gizmo, path.toErrorPath());
        assertFolderWritable(sessionR, parent(gizmo), path.toErrorPath());
        try {
            session.removeItem(gizmo.getPath());
            session.commit();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    // helpers

    private OlapDocsGizmoNode moveNode(OlapDocsSession session, Node root, OlapPath from, OlapPath to, boolean overwrite,
                                      OlapDocsErrorCode existingCode) throws OlapDocsErrorException {
        try {
            // Same path: returns the node without writing or committing anything.
            if (from.equals(to)) {
                return toNode(root, session.getNode(from));
            }
            if (session.nodeExists(to)) {
                if (!overwrite) {
                    throw new OlapDocsErrorException(existingCode, to.toErrorPath());
                }
                // Overwriting needs write access on the replaced document. It is removed before
                // the move, and both are committed together.
                assertFileWritable(session.asNoSave(), session.getNode(to), to.toErrorPath());
                session.removeItem(to);
            }
            session.move(from, to);
            session.commit();
            return toNode(root, session.getNode(to));
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * An empty path (the root) has no name and is returned unchanged.
     */
    private OlapPath withExtension(OlapPath path) {
        if (path.isEmpty()) {
            return path;
        }
        return path.getParentOrRoot().append(withExtension(path.getName()));
    }

    private OlapPathEntry withExtension(OlapPathEntry name) {
        // Adds the extension only when the name does not already end with it.
        return name.getName().endsWith(type.extension) ? name : OlapPathEntry.create(name.getName() + type.extension);
    }

    private boolean isGizmoFile(Node node) {
        return node.getName().getName().endsWith(type.extension);
    }

    private static boolean isDirectory(Node node) throws OlapDocsErrorException {
        try {
            return node.isDirectory();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    private static Node parent(Node node) throws OlapDocsErrorException {
        try {
            return node.getParent();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Collects all children first so the iterator is closed before callers recurse or check
     * permissions; a failure while closing is reported too.
     */
    private static List<Node> children(Node folder) throws OlapDocsErrorException {
        final List<Node> children = new ArrayList<>();
        try (NodeIterator iterator = folder.getNodes()) {
            while (iterator.hasNext()) {
                children.add(iterator.nextNode());
            }
        } catch (RepositoryException | IOException ex) {
            throw new OlapDocsErrorException(ex);
        }
        return children;
    }

    /**
     * Tries the path as given first, which finds folders and gizmos named with their extension. It
     * then retries with the extension added. Other repository failures are not retried.
     */
    private Node existing(OlapDocsSessionR session, Node root, OlapPath path) throws OlapDocsErrorException {
        try {
            return root.getNode(path);
        } catch (PathNotFoundException ex) {
            try {
                // a gizmo given without its extension
                return root.getNode(withExtension(path));
            } catch (RepositoryException ex2) {
                // Keeps the first lookup failure as the cause.
                throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_GIZMO_OPEN_NON_EXISTING, path.toErrorPath());
            }
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    private Node existingFolder(OlapDocsSessionR session, Node root, OlapPath path, String nameError) throws OlapDocsErrorException {
        final Node node;
        try {
            // The empty path is the root, which is always a directory.
            node = path.isEmpty() ? root : root.getNode(path);
        } catch (PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.LABEL_NOT_FOUND, nameError, path.toErrorPath());
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
        if (!isDirectory(node)) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.NODE_NOT_LABEL, nameError);
        }
        // A folder the user cannot see is reported like a missing one.
        if (session.getLabelNodePermissions(node, null) == null) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_FOUND, nameError, path.toErrorPath());
        }
        return node;
    }

    private Node existingFile(OlapDocsSessionR session, Node root, OlapPath path) throws OlapDocsErrorException {
        final Node node = existing(session, root, withExtension(path));
        // A folder, or a gizmo the user cannot see, is reported as non-existing, the same as a
        // missing path.
        if (isDirectory(node) || session.getDocNodePermissions(node, null) == null) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_GIZMO_OPEN_NON_EXISTING, path.toErrorPath());
        }
        return node;
    }

    private static void assertFolderWritable(OlapDocsSessionR session, Node folder, String nameError) throws OlapDocsErrorException {
        // Only exactly WRITE passes; null (invisible) fails like read-only.
        if (session.getLabelNodePermissions(folder, null) != OlapDocsPermissions.WRITE) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_WRITE_ACCESS, nameError);
        }
    }

    private static void assertFileWritable(OlapDocsSessionR session, Node file, String nameError) throws OlapDocsErrorException {
        if (session.getDocNodePermissions(file, null) != OlapDocsPermissions.WRITE) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.DOC_NOT_WRITE_ACCESS, nameError);
        }
    }

    private static String content(Node node) throws OlapDocsErrorException {
        try {
            final Binary binary = node.session().repository().getDocContent(node.session(), node);
            // The binary is disposed even when reading its bytes fails; the content is decoded as
            // UTF-8.
            try {
                return new String(binary.getBytes(), StandardCharsets.UTF_8);
            } finally {
                binary.dispose();
            }
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_FILE_IO_ERROR, node.getName().getName(), ex.getMessage());
        }
    }

    private String fileType() {
        // Dashboards are reported with the report short name. The other types use their lower-case
        // enum name, e.g. GADGET gives "gadget".
        return type == OlapDocsGizmoEntityType.DASHBOARD ? OlapEntityType.REPORT.getShortName() : type.name().toLowerCase();
    }

    private OlapDocsGizmoName toName(OlapDocsSessionR session, Node root, Node node, @Nullable OlapDocsPermissions perms, boolean withImage) throws OlapDocsErrorException {
        final boolean folder = isDirectory(node);
        // Only visible gadget files get a meta, which reads the file content for each one listed.
        final OlapDocsGizmoMeta meta = !folder && perms != null && type == OlapDocsGizmoEntityType.GADGET
                ? OlapDocsGizmoMeta.create(type, content(node), withImage)
                : null;
        return new OlapDocsGizmoName(
                folder ? OlapEntityType.REPORT_FOLDER.getShortName() : fileType(),
                node.getName().getName(),
                parentPath(root, node),
                relPath(root, node),
                lastModified(node),
                perms,
                meta);
    }

    private static String relPath(Node root, Node node) {
        return node.getPath().relativeTo(root.getPath()).toSimplePath();
    }

    @Nullable
    private static String parentPath(Node root, Node node) {
        final OlapPath rel = node.getPath().relativeTo(root.getPath());
        if (rel.isEmpty()) {
            return null;
        }
        return rel.getParentOrRoot().toSimplePath();
    }

    @Nullable
    private static String lastModified(Node node) {
        // ISO-8601 UTC text from Instant; null when the node has no date.
        final Date date = node.getLastModifiedX();
        return date != null ? date.toInstant().toString() : null;
    }

    private static OlapDocsGizmoNode toNode(Node root, Node node) {
        return new OlapDocsGizmoNode(root.getPath(), node.getPath(), node.getName().getName());
    }
}
