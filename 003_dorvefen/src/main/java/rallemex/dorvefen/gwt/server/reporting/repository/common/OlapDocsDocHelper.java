package rallemex.dorvefen.gwt.server.reporting.repository.common;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDocFile;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsPermsBypass;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSession;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSessionR;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.discussion.SbiDiscussion;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.NodeIterator;
import rallemex.dorvefen.server.repository.NodeType;
import rallemex.dorvefen.server.repository.PathNotFoundException;
import rallemex.dorvefen.server.repository.RepositoryException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class OlapDocsDocHelper {
    private final OlapDocsRepository docs;

    public OlapDocsDocHelper(final OlapDocsRepository docs) {
        this.docs = docs;
    }

    public static void assertDocNodeWritable(final OlapDocsSessionR session, Node node) throws OlapDocsErrorException {
        final OlapDocsPermissions permissions = getDocNodePermissions(session, node);
        // Only WRITE passes; a null permission (no access) and READ both raise
        // DOC_NOT_WRITE_ACCESS.
        if (permissions == null || permissions != OlapDocsPermissions.WRITE) {
            throw new OlapDocsErrorException(OlapDocsErrorCode.DOC_NOT_WRITE_ACCESS, node.getName()
                                                                       .toErrorPath());
        }
    }

    public static @Nullable OlapDocsPermissions getDocNodePermissions(final OlapDocsSessionR session, final Node node) throws OlapDocsErrorException {
        return getDocNodePermissions(session, node, null);
    }

    public static @Nullable OlapDocsPermissions getDocNodePermissions(final OlapDocsSessionR session, final Node node, final OlapDocsPermsBypass reportApp) throws OlapDocsErrorException {
        return session.getDocNodePermissions(node, reportApp);
    }

    public static OlapDocsDoc createDoc(final OlapDocsRepository repository, final OlapPathEntry docName) {
        final OlapDocsDoc doc = new OlapDocsDoc(repository.getType());
        doc.setDocCaption(docName.getName());
        doc.setApplyInheritedPermissions(true);

        final String mimeType = repository.getMimeTypeByExtension(docName.getName());
        final boolean editable = repository.isEditableMimeType(mimeType);
        doc.setMimeType(mimeType);
        doc.setFileEditable(editable);
        return doc;
    }

    public Node importDoc(final OlapDocsSession session, final @Nullable OlapDocsPermsBypass bypass, final boolean overwrite, final OlapPath labelUuid, final OlapDocsDoc doc, final InputStream uploadedFile)
        throws OlapDocsErrorException {
        try {
            // The inner import runs on a no-save view so that the label lookup, overwrite and add
            // are committed together by the single commit below; if the import throws, commit is
            // never reached.
            final Node importedDoc = importDoc(session.asNoSave(), bypass, overwrite, labelUuid, doc, uploadedFile);
            session.commit();
            return importedDoc;
        } catch (final RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    public Node importDoc(final OlapDocsSessionR session, final @Nullable OlapDocsPermsBypass bypass, final boolean overwrite, final OlapPath labelUuid, final OlapDocsDoc doc, final InputStream uploadedFile)
        throws OlapDocsErrorException {
        // Only an explicit WRITE bypass skips the label and doc write checks; a null bypass or any
        // other bypass value still checks both.
        final boolean checkPerms = bypass != OlapDocsPermsBypass.WRITE;
        try {
            //retrieve label
            Node labelNode = OlapDocsLabelHelper.getExistingLabelNodeByUuid(session, labelUuid);

            //check label permission
            if (checkPerms) {
                OlapDocsLabelHelper.assertLabelNodeWritable(session, labelNode);
            }

            //check doc overwrite
            Node docNode = null;
            // Without overwrite the lookup is skipped and docNode stays null, so a new file is
            // always added under the label.
            if (overwrite) {
                // A missing doc is not an error here; it leaves docNode null and falls through to
                // the add branch.
                try {
                    docNode = labelNode.getNode(OlapPathEntry.create(doc.getDocCaption()));
                } catch (final PathNotFoundException ex) {
                    //doc not exists -> nothing to do
                }
            }
            // An existing doc keeps its node and identifier; only its content is replaced, after
            // the doc write check.
            if (docNode != null) {
                if (checkPerms) {
                    assertDocNodeWritable(session, docNode);
                }
                //force marshall
                docNode.marshallDoc(uploadedFile);
            } else {
                //import doc
                final OlapPathEntry docNodeName = OlapPathEntry.create(doc.getDocCaption());
                docNode = labelNode.addFile(docNodeName.toPath(), doc.isApplyInheritedPermissions(), uploadedFile);
            }

            // The uuid, parent path and URLs are written back into the caller's doc so it reflects
            // the stored node.
            doc.setDocUuid(docNode.getIdentifier()
                                  .toUUID());
            doc.setParentPath(OlapDocsLabelHelper.getLabelParentPath(session, docNode));

            // setup URL
            doc.setNameUrl(docs.setupDocNameUrl(session, docNode));
            doc.setIdUrl(docs.setupDocIdUrl(docNode));

            return docNode;
        } catch (final PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.LABEL_NOT_FOUND, "?", labelUuid.toErrorPath());
        } catch (final RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Update doc.
     * <p/>
     * Assume real path has not been changed by the client: only caption may change. This mean that client must get the real one before sending any update.
     * <p/>
     * Only uuid (immutable for a doc) is used for update.
     * <p/>
     * Also caption (mutable for a doc) may change.
     *
     * @param labelPath doc. label
     * @param doc       doc.
     * @throws OlapDocsErrorException
     */
    public void updateDoc(final OlapDocsSession session, final @Nullable OlapDocsLabelPath labelPath, final OlapDocsDoc doc) throws OlapDocsErrorException {
        // Permissions are saved before the rename check, so even a caption-only update rewrites
        // the sharings.
        try {
            final OlapDocsSessionR sessionR = session.asNoSave();
            // check node exists
            final Node node = session.getNodeByIdentifier(OlapPath.createFromUUID(doc.getUuid()));

            // check doc writable
            assertDocNodeWritable(sessionR, node);

            // save permissions
            node.updatePermissions(doc.isApplyInheritedPermissions(), doc.getSharings());

            // check rename
            final OlapPathEntry nodeName = node.getName();
            final OlapPathEntry docCaption = OlapPathEntry.create(doc.getDocCaption());
            final OlapPath updatedNodeP;
            // A rename also needs write access on the parent label, since the node leaves its old
            // name under that label.
            if (!nodeName.equals(docCaption)) {
                // check parent label writable
                OlapDocsLabelHelper.assertParentLabelNodeWritable(sessionR, node);

                // get real target path
                final OlapPath nodePath = node.getPath();
                OlapPath parentNodePath = nodePath.getParent();
                // A doc with no parent path sits directly under the root, so the root path becomes
                // the base for the new name.
                if (parentNodePath == null) {
                    final Node root = sessionR.getNodeRoot(false);
                    parentNodePath = root.getPath();
                }
                updatedNodeP = parentNodePath.append(docCaption);

                // rename: simply use session.move() operation -> all updates will be saved in one transaction
                session.move(node.getPath(), updatedNodeP);
            } else {
                updatedNodeP = node.getPath();
            }

            // Commit happens before the node is re-read, so the lookup below sees the renamed path
            // and the refreshed info reflects the stored state.
            session.commit();

            // get updated doc node
            final Node updatedNode = session.getNode(updatedNodeP);

            // refresh file info
            final String mimeType = docs.getMimeTypeByExtension(doc.getCaption());
            final boolean editable = docs.isEditableMimeType(mimeType);
            doc.setMimeType(mimeType);
            doc.setFileEditable(editable);

            // refresh label path (even if label has not been changed: better if not already set)
            doc.setParentPath(OlapDocsLabelHelper.getLabelParentPath(sessionR, updatedNode));

            // refresh uuid
            doc.setUuid(updatedNode.getIdentifier()
                                   .toUUID());

            // refresh URLs
            doc.setIdUrl(docs.setupDocIdUrl(updatedNode));
            doc.setNameUrl(docs.setupDocNameUrl(sessionR, updatedNode));
        } catch (final PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_NOT_FOUND, toErrorPath(labelPath), doc.getDocCaption(), doc.getDocUuid());
        } catch (final RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    public void updateFileContent(final OlapDocsSession session, final OlapPath path, final String content) throws OlapDocsErrorException {
        try {
            final OlapDocsSessionR sessionR = session.asNoSave();
            // This variant finds the doc by path, unlike updateDocFile which uses the identifier.
            final Node node = session.getNode(path);

            // check doc writable
            assertDocNodeWritable(sessionR, node);

            //force marshall
            node.marshallDoc(content);

            session.commit();

        } catch (final PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_NOT_FOUND_X, path.toErrorPath());
        } catch (final RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    public String updateDocFile(final OlapDocsSession session, final @Nullable OlapDocsLabelPath labelPath, final String docName, final OlapPath uuid, final String content)
        throws OlapDocsErrorException {
        try {
            final OlapDocsSessionR sessionR = session.asNoSave();
            final Node node = session.getNodeByIdentifier(uuid);

            // check doc writable
            assertDocNodeWritable(sessionR, node);

            //force marshall
            node.marshallDoc(content);

            session.commit();

            // Returns the stored node name, which can differ from the docName the caller passed.
            return node.getName()
                       .getName();
        } catch (final PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_NOT_FOUND, toErrorPath(labelPath), docName, uuid.toErrorPath());
        } catch (final RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Move doc to another label.
     * <p/>
     * Assume parent real path has not been changed by the client: only caption (doc name) may change but not doc captions changes are not managed. This mean that client must get the real one before sending
     * any update.
     * <p/>
     * Only uuid (immutable for a doc) is used for update.
     *
     * @param uuid   doc. uuid
     * @param to     final label
     * @param docName
     * @throws OlapDocsErrorException
     */
    public void moveDoc(final OlapDocsSession session, final @Nullable OlapDocsLabelPath docLabelPath, final String docName, final OlapPath uuid, final @Nullable OlapDocsLabelPath to)
        throws OlapDocsErrorException {
        try {
            final OlapDocsSessionR sessionR = session.asNoSave();

            // check target label writable
            final Node toNode = OlapDocsLabelHelper.getExistingLabelNode(sessionR, to);
            OlapDocsLabelHelper.assertLabelNodeWritable(sessionR, toNode);

            // check doc writable
            final Node docNode = session.getNodeByIdentifier(uuid);
            assertDocNodeWritable(sessionR, docNode);

            // check source label writable
            OlapDocsLabelHelper.assertParentLabelNodeWritable(sessionR, docNode);

            // move
            session.move(docNode.getPath(), toNode.getPath()
                                                  .append(docNode.getName()));

            session.commit();

        } catch (final PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_NOT_FOUND, toErrorPath(docLabelPath), docName, uuid.toErrorPath());
        } catch (final RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Delete a doc.
     * <p/>
     * Assume real path has not been changed by the client: only doc. name may change but not doc. captions changes are not managed. This mean that client must get the real one before sending any update.
     * <p/>
     * Only uuid (immutable for a doc) is used for update.
     *
     * @param uuid doc. uuid
     * @throws OlapDocsErrorException should not fail
     */
    public void deleteDoc(final OlapDocsSession session, final @Nullable OlapDocsLabelPath labelPath, final String docName, final OlapPath uuid) throws OlapDocsErrorException {
        try {
            final OlapDocsSessionR sessionR = session.asNoSave();
            final Node node = session.getNodeByIdentifier(uuid);

            // check doc writable
            assertDocNodeWritable(sessionR, node);

            // check label writable
            OlapDocsLabelHelper.assertParentLabelNodeWritable(sessionR, node);

            // remove doc.
            session.removeItem(uuid);

            session.commit();
        } catch (final PathNotFoundException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_NOT_FOUND, toErrorPath(labelPath), docName, uuid.toErrorPath());
        } catch (final RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Computes specified label path to get all docs (one metadata level).<br/>
     * Docs occurrence fully qualified path is also computed.
     *
     * @param labelPath
     * @return children docs.
     * @throws OlapDocsErrorException should not fail
     */
    public List<OlapDocsDoc> getDocs(final OlapDocsSessionR session, final @Nullable OlapDocsLabelPath labelPath) throws OlapDocsErrorException {
        final List<OlapDocsDoc> docs = new ArrayList<OlapDocsDoc>();
        final Node labelNode;
        // A null label path lists the docs directly under the root.
        if (labelPath == null) {
            labelNode = session.getNodeRoot(false);
        } else {
            labelNode = OlapDocsLabelHelper.getExistingLabelNode(session, labelPath);
        }
        final List<Node> docNodes = getDocNodes(session, labelNode);
        for (final Node docNode : docNodes) {
            // Passing the requested label path avoids recomputing each doc's parent path, and file
            // data is not loaded for listings.
            docs.add(unmarshallDoc(session, docNode, null, labelPath, false));
        }
        return docs;
    }

    public static List<Node> getDocNodes(final OlapDocsSessionR session, final Node labelNode) throws OlapDocsErrorException {
        try {
            try (final NodeIterator childNodes = labelNode.getNodes()) {
                final List<Node> docs = new ArrayList<Node>();
                while (childNodes.hasNext()) {
                    final Node childNode = childNodes.nextNode();
                    // check type
                    final NodeType childNodeType = childNode.getPrimaryNodeType();
                    // A child is listed only when it is a report:Doc and the session has some
                    // permission on it; nodes with no permission are left out of the list.
                    if (childNodeType.isNodeType("report:Doc") && getDocNodePermissions(session, childNode) != null) {
                        docs.add(childNode);
                    }
                }
                return docs;
            }
        } catch (final RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        } catch (final IOException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    public OlapDocsDoc unmarshallDoc(final OlapDocsSessionR session, final Node node, @Nullable final OlapDocsPermissions nodePermissions, @Nullable final OlapDocsLabelPath labelPath, final boolean withFileData)
        throws OlapDocsErrorException {
        return unmarshallDoc(session, null, node, nodePermissions, labelPath, withFileData);
    }

    /**
     * @param session
     * @param parentNode    may be null
     * @param node
     * @param nodePermissions
     * @param labelPath      parent path (may be infered from doc. node)
     * @param withFileData   weither to add file data within returned doc.
     * @return
     * @throws OlapDocsErrorException
     */
    public OlapDocsDoc unmarshallDoc(final OlapDocsSessionR session, final @Nullable Node parentNode, final Node node, @Nullable final OlapDocsPermissions nodePermissions, @Nullable final OlapDocsLabelPath labelPath, final boolean withFileData)
        throws OlapDocsErrorException {
        try {
            final NodeType primaryNodeType = node.getPrimaryNodeType();
            // Callers must pass only report:Doc nodes; anything else is treated as a programming
            // error, not a user error.
            if (!primaryNodeType.isNodeType("report:Doc")) {
                throw new CdProgrammingException("internal error: unexpected doc. type : " + primaryNodeType.getName());
            }
            final OlapPath uuid = node.getIdentifier();
            // The parent label path is derived from the node only when the caller did not supply
            // one.
            final OlapDocsLabelPath parentLabelPath = labelPath == null ? OlapDocsLabelHelper.getLabelParentPath(session, node) : labelPath;
            final OlapDocsDoc doc;
            // Dashboards are recognised by the exact primary type name and get the extra report
            // fields filled below.
            if ("report:DocDashboard".equals(primaryNodeType.getName())) {
                doc = new OlapDocsDashboardDoc(docs.getType());
            } else {
                doc = new OlapDocsDoc(docs.getType());
            }
            doc.setUuid(uuid.toUUID());
            doc.setParentPath(parentLabelPath);
            doc.setCaption(node.getName()
                               .getName());
            doc.setLastModified(node.getLastModified());

            // check if ghost doc
            final OlapDocsPermissions permissions = nodePermissions != null ? nodePermissions : getDocNodePermissions(session, node);
            // A null permission marks the doc as a ghost: only uuid, parent path, caption and
            // last-modified are filled, with no sharings, file data, URLs or discussion info.
            if (permissions == null) {
                doc.setGhost(true);
            } else {
                // setup doc readonly attribute : if doc. is readonly, file is readonly for all users
                doc.setReadOnly(permissions == OlapDocsPermissions.READ);
                // get doc. permissions
                final boolean applyInheritedPermissions = node.isApplyInheritedPermissions();
                doc.setApplyInheritedPermissions(applyInheritedPermissions);
                final List<OlapDocsSharing> sharings = OlapDocsHelper.unmarshallSharings(node);
                doc.setSharings(sharings);
                // add file data
                node.unmarshallDoc(doc, withFileData);
                // discussion info
                extractDiscussionInfo(node, parentLabelPath, doc);

                // setup URLs
                doc.setNameUrl(docs.setupDocNameUrl(session, node));
                doc.setNameUrlX(docs.setupDocNameUrlX(session, node));
                doc.setIdUrl(docs.setupDocIdUrl(node));

                // dashboard information
                if (doc instanceof OlapDocsDashboardDoc) {
                    // The report node defaults to the doc's parent when no parent node is given.
                    final Node reportNode = parentNode != null ? parentNode : node.getParent();
                    final CdVersion clientVersion = session.getVersion();
                    ((OlapDocsDashboardDoc) doc).setReportUuid(OlapDocsWebReportingHelper.generateReportUuid(reportNode));
                    ((OlapDocsDashboardDoc) doc).setReportName(OlapDocsWebReportingHelper.generateReportName(reportNode));
                    ((OlapDocsDashboardDoc) doc).setReportPath(OlapDocsWebReportingHelper.generateReportPath(session.pathHelper(), reportNode));
                    ((OlapDocsDashboardDoc) doc).setPermaLink(OlapDocsWebReportingHelper.generateReportPermaLink(clientVersion, session.pathHelper(), reportNode));
                    ((OlapDocsDashboardDoc) doc).setPermaLinkX(OlapDocsWebReportingHelper.generateReportPermaLinkX(clientVersion, session.pathHelper(), reportNode));
                }
            }
            return doc;
        } catch (final RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    private void extractDiscussionInfo(final Node node, final OlapDocsLabelPath parentLabelPath, final OlapDocsDoc doc) throws RepositoryException {
        try {

            // check label : should be in ...;discussion
            if (parentLabelPath == null || !parentLabelPath.toSimplePath()
                                                           .endsWith("/discussion")) {
                return;
            }

            final OlapDocsDoc discussionDoc = new OlapDocsDoc(docs.getType());
            discussionDoc.setCaption(node.getName()
                                         .getName());
            // File data is loaded into a separate doc so the caller's doc is not given the file
            // content.
            node.unmarshallDoc(discussionDoc, true);
            final OlapDocsDocFile file = discussionDoc.getDocFile();
            // A doc with no file simply has no discussion info.
            if (file == null) {
                return;
            }

            // read JSON content
            final InputStream in = file.getInputStream();
            try {
                // The content is read as UTF-8 JSON.
                final SbiDiscussion discussion = SbiDiscussion.fromJson(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                doc.setDiscussionReportName(discussion.getReportPath());
                doc.setDiscussionName(discussion.getName());
            } finally {
                IOUtils.closeQuietly(in);
                file.dispose();
            }
        } catch (final OlapDocsErrorException | RuntimeException ex) {
            // ignore for now
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve discussion info [" + node + "]", ex);
        }
    }

    private static String toErrorPath(final @Nullable OlapDocsLabelPath labelPath) {
        // A null label path is shown as "n/a" in error messages.
        return (labelPath != null ? labelPath.toErrorPath() : "n/a");
    }
}
