package rallemex.dorvefen.gwt.server.reporting.repository.common;

import org.jetbrains.annotations.Nullable;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntity;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsPermsBypass;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSession;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSessionR;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportHelper;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.NodeIterator;
import rallemex.dorvefen.server.repository.NodeType;
import rallemex.dorvefen.server.repository.PathNotFoundException;
import rallemex.dorvefen.server.repository.RepositoryException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The labels (i.e., the folders) of the docs repository. A label is a directory node: its UUID is
 * the node identifier (its absolute path in UUID form) and its caption is the node name. The root
 * label is the session root node (an empty or null label path).
 */
public class OlapDocsLabelHelper {

    /**
     * Only its type is used here, as the type of the labels built.
     */
    private final OlapDocsRepository docs;

    public OlapDocsLabelHelper(OlapDocsRepository docs) {
        this.docs = docs;
    }

    // permissions

    @Nullable
    public static OlapDocsPermissions getLabelNodePermissions(OlapDocsSessionR session, Node node) throws OlapDocsErrorException {
        return getLabelNodePermissions(session, node, null);
    }

    /**
     * @return null if the user has no access at all to the label
     */
    @Nullable
    public static OlapDocsPermissions getLabelNodePermissions(OlapDocsSessionR session, Node node, @Nullable OlapDocsPermsBypass bypass) throws OlapDocsErrorException {
        // The session decides the permission rules, including how a bypass widens them.
        return session.getLabelNodePermissions(node, bypass);
    }

    /**
     * Only WRITE passes; READ and no access raise LABEL_NOT_WRITE_ACCESS.
     */
    public static void assertLabelNodeWritable(OlapDocsSessionR session, Node node) throws OlapDocsErrorException {
        final OlapDocsPermissions permissions = getLabelNodePermissions(session, node);
        if (permissions != OlapDocsPermissions.WRITE) {
            // The message names only the node name, not its full path.
            throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_WRITE_ACCESS, node.getName().toErrorPath());
        }
    }

    /**
     * The label holding the node (a doc or a label) must be writable.
     */
    public static void assertParentLabelNodeWritable(OlapDocsSessionR session, Node node) throws OlapDocsErrorException {
        final Node parent;
        try {
            // The check targets the holding label, since adding, renaming, moving or removing an
            // entry changes that label's content.
            parent = node.getParent();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
        assertLabelNodeWritable(session, parent);
    }

    // nodes

    public static boolean isLabelNode(Node node) throws RepositoryException {
        final NodeType type = node.getPrimaryNodeType();
        // A dashboard label must also answer true for TYPE_LABEL, because unmarshallLabel tests
        // this before telling the two kinds apart.
        return type.isNodeType(OlapDocsRepository.TYPE_LABEL);
    }

    /**
     * The child label nodes (one level) whatever the permissions.
     */
    public static List<Node> discoverChildLabelNodes(Node node) throws OlapDocsErrorException {
        final List<Node> labels = new ArrayList<>();
        // The try closes the iterator; an IOException while listing becomes a generic repository
        // error.
        try (NodeIterator children = node.getNodes()) {
            while (children.hasNext()) {
                final Node child = children.nextNode();
                // Docs and other non-label children are skipped; permissions are not checked here,
                // so callers must filter.
                if (isLabelNode(child)) {
                    labels.add(child);
                }
            }
        } catch (RepositoryException | IOException ex) {
            throw new OlapDocsErrorException(ex);
        }
        return labels;
    }

    /**
     * The node of the label path (the last label); the root node for a null or empty path.
     */
    public static Node getExistingLabelNode(OlapDocsSessionR session, @Nullable OlapDocsLabelPath labelPath) throws OlapDocsErrorException {
        // No permission check is made on the node returned; callers assert the access they need.
        if (labelPath == null || labelPath.isEmpty()) {
            return session.getNodeRoot(false);
        }
        try {
            // Only the last entry matters: its UUID locates the node, and the other entries are
            // not checked.
            final Node node = session.getNodeByIdentifier(OlapPath.createFromUUID(labelPath.toUUID()));
            if (!isLabelNode(node)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.NODE_NOT_LABEL, labelPath.toErrorPath());
            }
            return node;
        } catch (PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.LABEL_NOT_FOUND, labelPath.toErrorPath(), labelPath.toUUID());
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * The label node of the given identifier; the root node for a null or empty identifier.
     */
    public static Node getExistingLabelNodeByUuid(OlapDocsSessionR session, @Nullable OlapPath labelUuid) throws OlapDocsErrorException {
        if (labelUuid == null || labelUuid.isEmpty()) {
            return session.getNodeRoot(false);
        }
        try {
            final Node node = session.getNodeByIdentifier(labelUuid);
            if (!isLabelNode(node)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.NODE_NOT_LABEL, labelUuid.toErrorPath());
            }
            return node;
        } catch (PathNotFoundException ex) {
            // No label path is known here, so "?" takes its place in the message.
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.LABEL_NOT_FOUND, "?", labelUuid.toErrorPath());
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    // label paths

    /**
     * The label path of the label node itself (from below the session root down to the node);
     * empty for the root node. Computed from the node path (no repository access).
     */
    public static OlapDocsLabelPath getLabelPath(OlapDocsSessionR session, Node node) {
        final OlapPath root = session.NODE_ROOT_PATH(false);
        final OlapPath path = node.getPath();
        final OlapDocsLabelPath labelPath = new OlapDocsLabelPath();
        if (!path.startsWith(root)) {
            // outside the session root (e.g., a global node): use the absolute path
            return new OlapDocsLabelPath(path);
        }
        // Only entries below the session root are added, so the root itself never appears: with
        // root /r and node /r/a/b there are two entries, /r/a and /r/a/b, each carrying the UUID
        // of its prefix.
        for (int ii = root.size(); ii < path.size(); ii++) {
            final OlapPath prefix = path.subPath(0, ii + 1);
            // Typed from the name suffix alone, whereas unmarshallLabel reads the node type.
            final Class<? extends OlapDocsEntity> type = prefix.getName().endsWith(OlapDocsReportHelper.REPORT_EXTENSION)
                    ? OlapDocsDashboardLabel.class : OlapDocsLabel.class;
            labelPath.add(type, prefix.toUUID(), prefix.getName().getName());
        }
        return labelPath;
    }

    /**
     * The label path of the label holding the node (a doc or a label).
     */
    public static OlapDocsLabelPath getLabelParentPath(OlapDocsSessionR session, Node node) {
        final OlapDocsLabelPath labelPath = getLabelPath(session, node);
        final OlapDocsLabelPath parent = labelPath.getParent();
        // For the root, whose path is empty, the empty path itself is returned, never null.
        return parent != null ? parent : labelPath;
    }

    // read

    /**
     * The label of the node. When no permissions are given they are computed; a label the user has
     * no access to is returned as a ghost (uuid, caption and parent path only).
     */
    public OlapDocsLabel unmarshallLabel(OlapDocsSessionR session, Node node, @Nullable OlapDocsPermissions nodePermissions) throws OlapDocsErrorException {
        try {
            final NodeType type = node.getPrimaryNodeType();
            // Checked before anything else is read, so a doc node fails with NODE_NOT_LABEL.
            if (!type.isNodeType(OlapDocsRepository.TYPE_LABEL)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.NODE_NOT_LABEL, node.getPath().toErrorPath());
            }
            // TYPE_LABEL_DASHBOARD is tested only after TYPE_LABEL has matched, so a dashboard
            // label must match both.
            final OlapDocsLabel label = type.isNodeType(OlapDocsRepository.TYPE_LABEL_DASHBOARD)
                    ? new OlapDocsDashboardLabel(docs.getType())
                    : new OlapDocsLabel(docs.getType());
            // Set before the permission check, so a ghost still carries its UUID, caption, parent
            // path and date.
            label.setLabelUuid(node.getIdentifier().toUUID());
            label.setLabelCaption(node.getName().getName());
            label.setParentPath(getLabelParentPath(session, node));
            label.setLastModified(node.getLastModifiedX());

            // Permissions given by the caller are used without recomputing them; only a null makes
            // the session compute them.
            final OlapDocsPermissions permissions = nodePermissions != null ? nodePermissions : getLabelNodePermissions(session, node);
            if (permissions == null) {
                // A ghost gets no sharings, read-only flag or report links.
                label.setGhost(true);
                return label;
            }
            label.setReadOnly(permissions == OlapDocsPermissions.READ);
            // Only the node's own sharings; the sharings of its ancestors are read by
            // getInheritedLabelSharings.
            label.setSharings(OlapDocsHelper.unmarshallSharings(node));
            if (label instanceof OlapDocsDashboardLabel) {
                setupReportLinks(session, node, (OlapDocsDashboardLabel) label);
            }
            return label;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * The visible child labels of the node at absPath (one level; ghosts excluded).
     */
    public OlapDocsLabelTree getAllLabels(OlapDocsSessionR session, OlapPath absPath) throws OlapDocsErrorException {
        final Node node;
        try {
            // An empty path means the session root.
            node = absPath.isEmpty() ? session.getNodeRoot(false) : session.getNode(absPath);
        } catch (PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.LABEL_NOT_FOUND, absPath.toErrorPath(), absPath.toUUID());
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
        final OlapDocsLabelTree tree = new OlapDocsLabelTree();
        // Direct children only; ghost labels are dropped.
        for (Node child : discoverChildLabelNodes(node)) {
            final OlapDocsLabel label = unmarshallLabel(session, child, null);
            if (!label.isGhost()) {
                tree.addRoot(label);
            }
        }
        return tree;
    }

    /**
     * Every visible label from the session root (recursive). A label the user cannot see hides
     * its whole sub-tree.
     */
    public OlapDocsLabelTree getAllLabelTree__(OlapDocsSessionR session) throws OlapDocsErrorException {
        final OlapDocsLabelTree tree = new OlapDocsLabelTree();
        final Node root = session.getNodeRoot(false);
        for (Node child : discoverChildLabelNodes(root)) {
            final OlapDocsLabel label = unmarshallLabel(session, child, null);
            if (!label.isGhost()) {
                fillTree(session, tree.addRoot(label), child);
            }
        }
        return tree;
    }

    private void fillTree(OlapDocsSessionR session, OlapDocsLabelTreeNode parent, Node parentNode) throws OlapDocsErrorException {
        for (Node child : discoverChildLabelNodes(parentNode)) {
            // Permissions are computed once per visited label node; the recursion goes as deep as
            // the folders do.
            final OlapDocsLabel label = unmarshallLabel(session, child, null);
            if (!label.isGhost()) {
                fillTree(session, parent.addChild(new OlapDocsLabelTreeNode(label)), child);
            }
        }
    }

    /**
     * The labels from the top down to the label of the path (included), with their own sharings:
     * what the label inherits.
     */
    public List<OlapDocsLabel> getInheritedLabelSharings(OlapDocsSessionR session, @Nullable OlapDocsLabelPath labelPath) throws OlapDocsErrorException {
        final List<OlapDocsLabel> labels = new ArrayList<>();
        // A null path gives an empty list, and so does an empty one since it has no entries; the
        // root is never included.
        if (labelPath == null) {
            return labels;
        }
        for (OlapDocsLabelPath.Entry entry : labelPath.getEntries()) {
            // Every entry is looked up by its UUID, and a missing one fails the whole call; ghosts
            // are kept in the list.
            final Node node = getExistingLabelNodeByUuid(session, OlapPath.createFromUUID(entry.getUuid()));
            labels.add(unmarshallLabel(session, node, null));
        }
        return labels;
    }

    // write

    /**
     * Creates the label (named by its caption) below the label of the parent path; the label UUID
     * and parent path are written back into the given label.
     */
    public Node insertLabel(OlapDocsSessionR session, @Nullable OlapDocsLabelPath parentLabelPath, OlapDocsLabel label) throws OlapDocsErrorException {
        final Node parentNode = getExistingLabelNode(session, parentLabelPath);
        // Only the parent must be writable; the sharings given for the new label are not checked
        // against the user.
        assertLabelNodeWritable(session, parentNode);
        // The caption becomes the node name.
        final OlapPathEntry name = OlapPathEntry.create(label.getCaption());
        try {
            // Any existing child with that name, label or doc, blocks the creation.
            if (parentNode.hasNode(name)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_FOLDER_EXISTING, parentNode.getPath().append(name).toErrorPath());
            }
            final Node node = parentNode.addDirectory(name.toPath());
            final List<OlapDocsSharing> sharings = label.getSharings();
            // Null or empty sharings set no permissions on the new node.
            if (sharings != null && !sharings.isEmpty()) {
                node.updatePermissions(sharings);
            }
            // Written back only once the node exists, since the UUID is the node identifier.
            label.setLabelUuid(node.getIdentifier().toUUID());
            label.setParentPath(getLabelParentPath(session, node));
            if (label instanceof OlapDocsDashboardLabel) {
                setupReportLinks(session, node, (OlapDocsDashboardLabel) label);
            }
            return node;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    public Node insertLabel(OlapDocsSession session, @Nullable OlapDocsLabelPath parentLabelPath, OlapDocsLabel label) throws OlapDocsErrorException {
        // The commit runs only after the insert returns; any failure throws before it.
        final Node node = insertLabel(session.asNoSave(), parentLabelPath, label);
        commit(session);
        return node;
    }

    /**
     * Creates the label 'name' below the label node at the absolute path (root if empty).
     */
    public void addLabel(OlapDocsSession session, OlapPath absPath, String name) throws OlapDocsErrorException {
        final OlapDocsLabel label = new OlapDocsLabel(docs.getType());
        label.setLabelCaption(name);
        // For a non-empty path the parent label path is rebuilt from the node there; whether that
        // node is a label is checked later, when insertLabel looks it up by UUID.
        final OlapDocsLabelPath parentPath = absPath.isEmpty() ? null : getLabelPath(session.asNoSave(), nodeAt(session, absPath));
        insertLabel(session, parentPath, label);
    }

    /**
     * Updates the caption (renaming the node) and the sharings (when given) of the label
     * identified by its UUID.
     */
    public void updateLabel(OlapDocsSession session, @Nullable OlapDocsLabelPath labelPath, OlapDocsLabel label) throws OlapDocsErrorException {
        final OlapDocsSessionR sessionR = session.asNoSave();
        Node node = getExistingLabelNodeByUuid(sessionR, OlapPath.createFromUUID(label.getLabelUuid()));
        // The session root, or an empty path, cannot be renamed or have its sharings changed
        // through this method.
        if (node.getPath().isEmpty() || node.getPath().equals(session.NODE_ROOT_PATH(false))) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_WRITE_ACCESS, "/");
        }
        assertLabelNodeWritable(sessionR, node);
        try {
            final String caption = label.getLabelCaption();
            // A null caption keeps the current name; only an actual change moves the node.
            if (caption != null && !caption.equals(node.getName().getName())) {
                // A rename also needs write access on the holding label.
                assertParentLabelNodeWritable(sessionR, node);
                final OlapPath to = node.getPath().getParent().append(OlapPathEntry.create(caption));
                if (session.nodeExists(to)) {
                    throw new OlapDocsErrorException(OlapDocsErrorCode.MOVE_EXISTING_DESTINATION, to.toErrorPath());
                }
                session.move(node.getPath(), to);
                // Re-read after the move: renaming changes the path, and with it the label UUID,
                // which is written back below.
                node = session.getNode(to);
            }
            final List<OlapDocsSharing> sharings = label.getSharings();
            // Null leaves the sharings as they are; an empty list is still passed on to the node.
            if (sharings != null) {
                node.updatePermissions(sharings);
            }
            label.setLabelUuid(node.getIdentifier().toUUID());
            label.setParentPath(getLabelParentPath(sessionR, node));
            // Committed last, so a failure earlier in the method leaves nothing committed by this
            // call.
            session.commit();
        } catch (RepositoryException ex) {
            // Every repository failure in this block, a failed move included, is reported as
            // LABEL_NOT_FOUND.
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.LABEL_NOT_FOUND, toErrorPath(labelPath), label.getLabelUuid());
        }
    }

    /**
     * Walks (creating the missing labels) the zip path below the anchor label (root if null) and
     * returns the last label.
     */
    public OlapDocsLabel getOrCreateLabel(OlapDocsSessionR session, @Nullable OlapPath anchorLabelUuid, OlapPath labelPathAsZipPath) throws OlapDocsErrorException {
        // A null or empty anchor starts the walk at the session root.
        Node node = getExistingLabelNodeByUuid(session, anchorLabelUuid);
        try {
            for (OlapPathEntry entry : labelPathAsZipPath.getEntries()) {
                if (node.hasNode(entry)) {
                    final Node child = node.getNode(entry);
                    // An existing entry on the way that is not a label, such as a doc, fails the
                    // walk.
                    if (!isLabelNode(child)) {
                        throw new OlapDocsErrorException(OlapDocsErrorCode.NODE_NOT_LABEL, child.getPath().toErrorPath());
                    }
                    node = child;
                } else {
                    // Write access is checked only where a label gets created, on its parent;
                    // walking through existing labels needs none.
                    assertLabelNodeWritable(session, node);
                    node = node.addDirectory(entry.toPath());
                }
            }
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
        // Permissions are computed for the last label, which may therefore come back as a ghost.
        return unmarshallLabel(session, node, null);
    }

    public OlapDocsLabel getOrCreateLabel(OlapDocsSession session, @Nullable OlapPath anchorLabelUuid, OlapPath labelPathAsZipPath) throws OlapDocsErrorException {
        final OlapDocsLabel label = getOrCreateLabel(session.asNoSave(), anchorLabelUuid, labelPathAsZipPath);
        commit(session);
        return label;
    }

    /**
     * Renames the entity (label or doc) 'nameFrom' of the folder at absPath.
     *
     * @return false if the name is unchanged
     */
    public static boolean renameEntity(OlapDocsSession session, OlapPath absPath, String nameFrom, String nameTo) throws OlapDocsErrorException {
        // Tested before any lookup, so an unchanged name returns false even when no such entity
        // exists.
        if (nameFrom.equals(nameTo)) {
            return false;
        }
        final OlapDocsSessionR sessionR = session.asNoSave();
        final OlapPath from = absPath.append(OlapPathEntry.create(nameFrom));
        final OlapPath to = absPath.append(OlapPathEntry.create(nameTo));
        try {
            final Node node = session.getNode(from);
            // Both the entity and the folder holding it must be writable.
            assertEntityWritable(sessionR, node);
            assertParentLabelNodeWritable(sessionR, node);
            if (session.nodeExists(to)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.MOVE_EXISTING_DESTINATION, to.toErrorPath());
            }
            session.move(from, to);
            session.commit();
            return true;
        } catch (PathNotFoundException ex) {
            // A missing source reports the full source path.
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.LABEL_NOT_FOUND, from.toErrorPath(), from.toUUID());
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Moves the entities (labels or docs) 'names' of the folder at absPath into the folder at
     * absPathTO. Every check is done before moving anything.
     *
     * @return the destination folder path; null when there was nothing to move
     */
    @Nullable
    public static OlapPath moveEntities(OlapDocsSession session, OlapPath absPath, List<String> names, OlapPath absPathTO) throws OlapDocsErrorException {
        // Moving into the same folder counts as nothing to move, just like an empty list.
        if (names.isEmpty() || absPath.equals(absPathTO)) {
            return null;
        }
        final OlapDocsSessionR sessionR = session.asNoSave();
        try {
            // The destination is resolved first; an empty absPathTO means the session root.
            final Node toNode = nodeAt(session, absPathTO);
            if (!isLabelNode(toNode)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.NODE_NOT_LABEL, absPathTO.toErrorPath());
            }
            assertLabelNodeWritable(sessionR, toNode);
            final List<OlapPath[]> moves = new ArrayList<>();
            for (String name : names) {
                final OlapPath from = absPath.append(OlapPathEntry.create(name));
                final OlapPath to = toNode.getPath().append(OlapPathEntry.create(name));
                // e.g. moving 'b' out of /a into /a/b/c, or into /a/b itself, is rejected.
                if (absPathTO.startsWith(from)) {
                    // a folder cannot be moved into itself
                    throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_PATH_INVALID, to.toErrorPath());
                }
                final Node node = session.getNode(from);
                assertEntityWritable(sessionR, node);
                assertParentLabelNodeWritable(sessionR, node);
                // Tested against the destination as it is before any move, so a name given twice
                // passes this check both times.
                if (session.nodeExists(to)) {
                    throw new OlapDocsErrorException(OlapDocsErrorCode.MOVE_EXISTING_DESTINATION, to.toErrorPath());
                }
                moves.add(new OlapPath[]{from, to});
            }
            // Reached only once every name has passed its checks; all the moves are then covered
            // by a single commit.
            for (OlapPath[] move : moves) {
                session.move(move[0], move[1]);
            }
            session.commit();
            return toNode.getPath();
        } catch (PathNotFoundException ex) {
            // A missing entity reports the source folder, not the entity's name; a missing
            // destination was already reported by nodeAt.
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.LABEL_NOT_FOUND, absPath.toErrorPath(), absPath.toUUID());
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Moves the label 'from' into the label 'to' (root if null).
     */
    public static void moveLabel(OlapDocsSession session, @Nullable OlapDocsLabelPath from, @Nullable OlapDocsLabelPath to) throws OlapDocsErrorException {
        // The root label cannot be moved.
        if (from == null || from.isEmpty()) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_WRITE_ACCESS, "/");
        }
        final OlapDocsSessionR sessionR = session.asNoSave();
        final Node fromNode = getExistingLabelNode(sessionR, from);
        // A null or empty 'to' gives the session root as the destination.
        final Node toNode = getExistingLabelNode(sessionR, to);
        assertLabelNodeWritable(sessionR, fromNode);
        assertParentLabelNodeWritable(sessionR, fromNode);
        assertLabelNodeWritable(sessionR, toNode);
        // The label keeps its name in the destination.
        final OlapPath dest = toNode.getPath().append(fromNode.getName());
        // Rejects moves into itself or below itself: /a into /a/b gives /a/b/a; moving /x/a into
        // its own parent /x gives /x/a, which also starts with /x/a.
        if (dest.startsWith(fromNode.getPath())) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.REPORT_PATH_INVALID, dest.toErrorPath());
        }
        try {
            if (session.nodeExists(dest)) {
                throw new OlapDocsErrorException(OlapDocsErrorCode.MOVE_EXISTING_DESTINATION, dest.toErrorPath());
            }
            session.move(fromNode.getPath(), dest);
            session.commit();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Deletes the entities (labels with their content, or docs) 'names' of the folder at absPath.
     * Every check is done before deleting anything.
     *
     * @return false when there was nothing to delete
     */
    public static boolean deleteEntities(OlapDocsSession session, OlapPath absPath, List<String> names) throws OlapDocsErrorException {
        // Nothing to delete, so there is no commit.
        if (names.isEmpty()) {
            return false;
        }
        final OlapDocsSessionR sessionR = session.asNoSave();
        try {
            final List<OlapPath> paths = new ArrayList<>();
            for (String name : names) {
                final OlapPath path = absPath.append(OlapPathEntry.create(name));
                // Every name must exist; a missing one fails before anything is removed.
                final Node node = session.getNode(path);
                assertEntityWritable(sessionR, node);
                assertParentLabelNodeWritable(sessionR, node);
                paths.add(path);
            }
            for (OlapPath path : paths) {
                session.removeItem(path);
            }
            session.commit();
            return true;
        } catch (PathNotFoundException ex) {
            // A missing entity reports the folder path, not the entity name.
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.LABEL_NOT_FOUND, absPath.toErrorPath(), absPath.toUUID());
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Deletes the label (and its content).
     */
    public static void deleteLabel(OlapDocsSession session, @Nullable OlapDocsLabelPath labelPath) throws OlapDocsErrorException {
        // The root label cannot be deleted.
        if (labelPath == null || labelPath.isEmpty()) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.LABEL_NOT_WRITE_ACCESS, "/");
        }
        final OlapDocsSessionR sessionR = session.asNoSave();
        final Node node = getExistingLabelNode(sessionR, labelPath);
        // Both the label and its holding label must be writable.
        assertLabelNodeWritable(sessionR, node);
        assertParentLabelNodeWritable(sessionR, node);
        try {
            session.removeItem(node.getPath());
            session.commit();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Replaces the sharings of the label.
     */
    public static void updateLabelSharings(OlapDocsSession session, @Nullable OlapDocsLabelPath labelPath, List<OlapDocsSharing> sharings) throws OlapDocsErrorException {
        final OlapDocsSessionR sessionR = session.asNoSave();
        // A null or empty path targets the session root, which needs only write access here,
        // unlike the move and delete methods, which refuse it.
        final Node node = getExistingLabelNode(sessionR, labelPath);
        assertLabelNodeWritable(sessionR, node);
        try {
            node.updatePermissions(sharings);
            session.commit();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * The report path and permalinks of a report label, as for the report of a dashboard doc.
     */
    private static void setupReportLinks(OlapDocsSessionR session, Node node, OlapDocsDashboardLabel label) throws RepositoryException, OlapDocsErrorException {
        // The client version is used only for the permalinks, not for the report path.
        final CdVersion clientVersion = session.getVersion();
        label.setReportPath(OlapDocsWebReportingHelper.generateReportPath(session.pathHelper(), node));
        label.setPermaLink(OlapDocsWebReportingHelper.generateReportPermaLink(clientVersion, session.pathHelper(), node));
        label.setPermaLinkX(OlapDocsWebReportingHelper.generateReportPermaLinkX(clientVersion, session.pathHelper(), node));
    }

    private static void assertEntityWritable(OlapDocsSessionR session, Node node) throws OlapDocsErrorException, RepositoryException {
        // Labels are checked with label permissions, any other node with doc permissions.
        if (isLabelNode(node)) {
            assertLabelNodeWritable(session, node);
        } else {
            OlapDocsDocHelper.assertDocNodeWritable(session, node);
        }
    }

    private static Node nodeAt(OlapDocsSession session, OlapPath absPath) throws OlapDocsErrorException {
        try {
            // An empty path means the session root; a missing node gives LABEL_NOT_FOUND with that
            // path.
            return absPath.isEmpty() ? session.getNodeRoot(false) : session.getNode(absPath);
        } catch (PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.LABEL_NOT_FOUND, absPath.toErrorPath(), absPath.toUUID());
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    private static void commit(OlapDocsSession session) throws OlapDocsErrorException {
        try {
            // A failed commit becomes a generic repository error.
            session.commit();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    private static String toErrorPath(@Nullable OlapDocsLabelPath labelPath) {
        // "n/a" when no label path was given.
        return labelPath != null ? labelPath.toErrorPath() : "n/a";
    }
}
