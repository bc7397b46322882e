/*
 * Builds downloads from repository nodes, stores discussions as JSON files, and resolves a role's
 * permissions by walking up the node tree. Subclasses supply the storage operations: node lookup,
 * child iteration, content read and write, metadata and temp-file creation. The concrete methods
 * here are built on those. A download either copies one file into a temp file or streams nodes
 * depth-first into a zip, with entry names relative to each exported node's parent. Every
 * discussion change follows the same cycle: find the discussion file by id, unmarshall it, reject
 * closed discussions, change it, then rewrite the whole JSON through updateDocContent.
 */
package rallemex.dorvefen.server.repository;

import rallemex.common.utils.CdHtmlContent;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.fs.OlapAttachment;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsMimeTypes;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportHelper;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.server.discussion.SbiComment;
import rallemex.dorvefen.server.discussion.SbiDiscussion;
import rallemex.dorvefen.server.discussion.SbiDuplicatedComment;
import rallemex.dorvefen.server.discussion.SbiMissingComment;
import rallemex.dorvefen.server.discussion.SbiReplyCommentDimensionality;
import rallemex.dorvefen.server.discussion.SbiSharing;
import rallemex.dorvefen.server.discussion.index.SbiDiscussionKey;
import rallemex.dorvefen.server.repository.fs.FileRepository;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * SESSION is handed to every operation, and NODE is the subclass's node type. The unchecked (NODE)
 * casts on values returned by Node methods assume the subclass only ever produces its own node
 * type.
 */
public abstract class Repository<SESSION extends Session, NODE extends Node> {
	/**
	 * unsafeExportFile compares this against a node's whole path, not just its name, when deciding
	 * to leave the lock file out of a docs export.
	 */
	public static final OlapPath FILE_REPOSITORY_LOCK_NAME = OlapPath.create(OlapPathEntry.create(".lock"));

	protected final OlapDocsMimeTypes mimeTypes;

	protected Repository(OlapDocsMimeTypes mimeTypes) {
		this.mimeTypes = mimeTypes;
	}

	public abstract boolean isDocs();

	public abstract void shutdown();

	public abstract void logConfiguration();

	public abstract OlapPath root();

	public abstract SESSION login(String userName, String password, boolean readOnly, @Nullable OlapRoleFlatDocsProfile profile) throws RepositoryException;

	/**
	 * Each entry is turned into a single path segment with OlapPathEntry.create, so it must name a
	 * direct child of the node at absPath. Nodes keep the order of entries. An empty entries list
	 * reaches the multi-node branch of downloadNodes and yields a zip with no entries.
	 */
	public @Nullable OlapAttachment download(SESSION session, File tmpDirectory, OlapPath absPath, List<String> entries) throws RepositoryException, IOException {
		final NODE rootNode = getNode(session, absPath);
		List<NODE> nodes = new ArrayList<>();
		for (String entry : entries) {
			NODE node = (NODE) rootNode.getNode(OlapPathEntry.create(entry));
			nodes.add(node);
		}
		return downloadNodes(session, tmpDirectory, absPath, nodes);
	}

	/**
	 * Chooses the output form by count and kind. One file, e.g. "sales.xlsx", becomes a temp file
	 * with its own extension and keeps its name. One directory "Q1" becomes "Q1.zip". Two or more
	 * nodes under /reports become "reports.zip". If absPath's last entry has an empty name, the
	 * zip is named "ic3docs.zip".
	 */
	private OlapAttachment downloadNodes(SESSION session, File tmpDirectory, OlapPath absPath, List<NODE> nodes) throws RepositoryException, IOException {
		if (nodes.size() == 1) {
			final NODE singleNode = nodes.get(0);
			if (!singleNode.isDirectory()) {
				final File out = createTmpFileForDownload(tmpDirectory, singleNode.getFileExtension());

				final String attachmentName = singleNode.getName().getName();

				// single file
				downloadSingleFileNode(session, absPath, singleNode, out);

				return new OlapAttachment(out, attachmentName);
			}

			// single directory
			final File out = createTmpFileForDownload(tmpDirectory, "zip");

			final String attachmentName = singleNode.getName().getName() + ".zip";

			downloadSingleDirectoryNode(session, absPath, singleNode, out);

			return new OlapAttachment(out, attachmentName);
		}

		// multi nodes
		final OlapPathEntry parentName = absPath.getName();
		final File out = createTmpFileForDownload(tmpDirectory, "zip");

		final String attachmentName = CdStringUtils.isNotEmpty(parentName.getName()) ? parentName.getName() + ".zip" : "ic3docs.zip";

		downloadMultiNodes(session, absPath, nodes, out);

		return new OlapAttachment(out, attachmentName);
	}

	/**
	 * Failures are logged with the node path and then rethrown unchanged, so callers still see the
	 * original exception type.
	 */
	private void downloadSingleFileNode(SESSION session, OlapPath absPath, NODE node, File out) throws RepositoryException, IOException {
		if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
			OlapLoggers.DOC_REPOSITORY.debug("[docs] >> " + node.getPath());
		}

		try {
			final Binary content = getDocContent(session, node);
			// try-with-resources closes the output and the input before the finally disposes the
			// Binary, even when the copy fails partway.
			try (InputStream in = content.createInputStream()) {
				try (BufferedOutputStream bOut = new BufferedOutputStream(new FileOutputStream(out))) {
					IOUtils.copy(in, bOut);
				}
			} finally {
				content.dispose();
			}
		} catch (RepositoryException | IOException | RuntimeException ex) {
			OlapLoggers.DOC_REPOSITORY.error("[docs] could not download the file [" + node.getPath() + "]", ex);
			throw ex;
		}
	}

	/**
	 * Reuses the zip path with a one-element list. Because export is relative to the node's
	 * parent, exporting /a/b yields entries such as "b/..." and "b/x.txt".
	 */
	private void downloadSingleDirectoryNode(SESSION session, OlapPath absPath, NODE node, File out) throws RepositoryException, IOException {
		downloadMultiNodes(session, absPath, Collections.singletonList(node), out);
	}

	/**
	 * Closing the ZipOutputStream also closes the buffered and file streams beneath it. All nodes
	 * write into one archive, so two nodes with the same name would make putNextEntry throw a
	 * ZipException for the duplicate entry.
	 */
	private void downloadMultiNodes(SESSION session, OlapPath absPath, List<NODE> nodes, File out) throws RepositoryException, IOException {
		try (FileOutputStream fOut = new FileOutputStream(out)) {
			try (BufferedOutputStream bOut = new BufferedOutputStream(fOut)) {
				try (ZipOutputStream zOut = new ZipOutputStream(bOut)) {
					for (NODE node : nodes) {
						exportNode(session, node, out, zOut);
					}
				}
			}
		}
	}

	protected abstract File createTmpFileForDownload(File directory, String extension) throws IOException;

	protected abstract File createTmpFileForUpload(File directory, String extension) throws IOException;

	/**
	 * With the prefix set to the parent's path, entry names start with the node's own name. A node
	 * whose getParentX returns null is exported relative to OlapPath.ROOT.
	 */
	protected void exportNode(SESSION session, NODE node, File zip, ZipOutputStream zOut) throws RepositoryException, IOException {
		final Node parentNode = node.getParentX();
		final OlapPath parentNodePath = parentNode != null ? parentNode.getPath() : OlapPath.ROOT;

		// always export relative to the parent
		final OlapPath prefix = parentNodePath;

		exportNode(session, zip, zOut, prefix, parentNodePath, node);
	}

	/**
	 * The prefix stays fixed for the whole recursion while parentNodePath changes at each level.
	 * That is why entry names remain relative to the first exported node's parent.
	 */
	protected void exportNode(SESSION session, File zip, ZipOutputStream out, OlapPath prefix, OlapPath parentNodePath, NODE node) throws RepositoryException, IOException {
		if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
			OlapLoggers.DOC_REPOSITORY.debug("[docs] >> " + node.getPath());
		}

		if (node.isDirectory()) {
			exportDirectory(session, zip, out, prefix, parentNodePath, node);
		} else {
			exportFile(session, zip, out, prefix, parentNodePath, node);
		}
	}

	/**
	 * When a failure happens deep in the tree, it is logged again by every enclosing
	 * exportDirectory as it propagates upward, and then rethrown.
	 */
	private void exportDirectory(SESSION session, File zip, ZipOutputStream out, OlapPath prefix, OlapPath parentNodePath, Node node) throws RepositoryException, IOException {
		try {
			unsafeExportDirectory(session, zip, out, prefix, parentNodePath, node);
		} catch (RepositoryException | IOException | RuntimeException ex) {
			OlapLoggers.DOC_REPOSITORY.error("[docs] could not export successfully the directory [" + node.getPath() + "]", ex);
			throw ex;
		}
	}

	private void unsafeExportDirectory(SESSION session, File zip, ZipOutputStream out, OlapPath prefix, OlapPath parentNodePath, Node node) throws RepositoryException, IOException {
		// Checked once per directory visited, so a long export consults the request's cancellation
		// state as it descends.
		DorveFenRequest.assertNotCancelled("docs-export");

		final OlapPathEntry name = node.getName();
		// In docs mode, the report layers directory and all of its descendants are left out of the
		// archive.
		if (isDocs() && name.equals(OlapDocsReportHelper.REPORT_LAYERS_NAME)) {
			// skip the report layers directory
			return;
		}

		node.getPrimaryNodeType();
		final OlapPath directoryPath = node.getPath();

		// create the directory
		final ZipEntry dirEntry = zipEntry(zip, true, prefix, directoryPath);
		out.putNextEntry(dirEntry);
		out.closeEntry();

		// create the meta file (if not empty)
		final NodeMeta meta = node.getMeta();
		if (!meta.isEmpty()) {
			// A directory's meta entry lives inside the directory, named by the extension alone. A
			// file's meta entry is a sibling named after the file (see unsafeExportFile).
			final OlapPath metaPath = directoryPath.append(FileRepository.META_FILE_EXTENSION);
			out.putNextEntry(zipEntry(zip, false, prefix, metaPath));
			try {
				// The finally closes the entry even when saving fails, and the exception still
				// propagates.
				meta.save(out, false);
			} finally {
				out.closeEntry();
			}
		}

		// Children are visited in iterator order, depth-first, with directoryPath as their parent
		// path. The iterator is closed even if a child export throws.
		try (NodeIterator children = node.getNodes()) {
			while (children.hasNext()) {
				final NODE child = (NODE) children.nextNode();
				exportNode(session, zip, out, prefix, directoryPath, child);
			}
		}
	}

	/**
	 * Logs and rethrows like exportDirectory. A file failure is therefore also logged by every
	 * directory above it.
	 */
	private void exportFile(SESSION session, File zip, ZipOutputStream out, OlapPath prefix, OlapPath parentNodePath, NODE node) throws RepositoryException, IOException {
		try {
			unsafeExportFile(session, zip, out, prefix, parentNodePath, node);
		} catch (RepositoryException | IOException | RuntimeException ex) {
			OlapLoggers.DOC_REPOSITORY.error("[docs] could not export successfully the file [" + node.getPath() + "]", ex);
			throw ex;
		}
	}

	private void unsafeExportFile(SESSION session, File zip, ZipOutputStream out, OlapPath prefix, OlapPath parentNodePath, NODE node) throws RepositoryException, IOException {
		// In docs mode, stored meta files are not copied as plain files. The meta entry written
		// from getMeta below takes their place.
		if (isDocs() && node.getPath().endsWith(FileRepository.META_FILE_EXTENSION.toPath())) {
			// skip meta files
			return;
		}

		if (isDocs() && node.getPath().equals(FILE_REPOSITORY_LOCK_NAME)) {
			// skip '.lock'
			return;
		}

		// Cleanup runs in nested finally blocks in a fixed order: close the zip entry, then the
		// input stream, then dispose the Binary.
		Binary content = getDocContent(session, node);
		try {
			InputStream in = content.createInputStream();
			try {
				final OlapPath defPath = node.getPath();
				out.putNextEntry(zipEntry(zip, false, prefix, defPath));
				try {
					IOUtils.copy(in, out);
				} finally {
					out.closeEntry();
				}
			} finally {
				in.close();
			}
		} finally {
			content.dispose();
		}

		final NodeMeta meta = node.getMeta();
		if (!meta.isEmpty()) {
			// The meta entry sits next to the file. For file a.txt under /r, its path is /r plus
			// one entry named "a.txt" followed by the meta extension.
			final OlapPath metaPath = parentNodePath.append(OlapPathEntry.create(node.getName().getName() + FileRepository.META_FILE_EXTENSION));
			out.putNextEntry(zipEntry(zip, false, prefix, metaPath));
			try {
				meta.save(out, false);
			} finally {
				out.closeEntry();
			}
		}
	}

	/**
	 * The entry name is the path made relative to the prefix. For example, prefix /docs and path
	 * /docs/q1/a.txt give q1/a.txt, which toZipPath then turns into a zip name, marking it as a
	 * directory or not.
	 */
	private static ZipEntry zipEntry(File zip, boolean isDirectory, OlapPath prefix, OlapPath path) {
		// to zip path
		path = path.relativeTo(prefix);
		final String zipPath = path.toZipPath(isDirectory);

		// create the zip entry
		final ZipEntry entry = new ZipEntry(zipPath);

		return entry;
	}

	public abstract boolean isAncestorOf(SESSION session, OlapPath ancestorPath, OlapPath absPath) throws RepositoryException;

	public abstract boolean nodeExists(SESSION session, OlapPath absPath) throws RepositoryException;

	public abstract NODE getNode(SESSION session, OlapPath absPath) throws RepositoryException;

	public abstract void delete(SESSION session, OlapPath absPath) throws RepositoryException;

	public abstract void move(SESSION session, OlapPath fromPath, OlapPath toPath) throws RepositoryException;

	public abstract void copy(SESSION session, OlapPath fromPath, OlapPath toPath) throws RepositoryException;

	/**
	 * Each child of the discussion directory is unmarshalled and passed to the consumer. A
	 * RepositoryException for one node, or a RuntimeException from nextNode, unmarshalling or the
	 * consumer, is logged and that node is skipped, so iteration continues. An IOException, which
	 * here comes from closing the iterator, is wrapped in a RepositoryException.
	 */
	public void forEachValidDiscussion(SESSION session, OlapPath discussionAbsPath, Consumer<SbiDiscussion> consumer) throws RepositoryException {
		final NODE discussionNode = getNode(session, discussionAbsPath);

		try {
			try (NodeIterator discussionNodes = getChildNodes(session, discussionNode)) {
				while (discussionNodes.hasNext()) {
					try {
						NODE node = (NODE) discussionNodes.nextNode();
						try {
							SbiDiscussion discussion = unmarshallDiscussion(session, node);
							consumer.accept(discussion);
						} catch (RepositoryException ex) {
							OlapLoggers.DOC_REPOSITORY.error("[docs] could retrieve discussion from node [" + node.getPath() + "]", ex);
						}
					} catch (RuntimeException ex) {
						OlapLoggers.DOC_REPOSITORY.error("[docs] could retrieve discussion nodes", ex);
					}
				}
			}
		} catch (IOException ex) {
			throw new RepositoryException(ex);
		}
	}

	/**
	 * A non-null toPath means the report moved; a null toPath means it was deleted. The
	 * discussions list collects keys of the discussions that were changed. The result is false if
	 * any node failed, even when others succeeded. Otherwise it is true if the list is non-empty,
	 * including keys already in it on entry, or null if nothing was recorded.
	 */
	public @Nullable Boolean synchronizeDiscussions(SESSION session, List<SbiDiscussionKey> discussions, OlapPath discussionAbsPath, String fromPath, @Nullable String toPath) throws RepositoryException {
		final NODE discussionNode = getNode(session, discussionAbsPath);

		try {
			try (NodeIterator discussionNodes = getChildNodes(session, discussionNode)) {
				boolean onError = false;
				while (discussionNodes.hasNext()) {
					try {
						NODE node = (NODE) discussionNodes.nextNode();
						try {
							if (toPath != null) {
								// update discussion
								updateDiscussionForReportMoved(session, discussionAbsPath, discussions, node, fromPath, toPath);
							} else {
								// delete discussion
								deleteDiscussionForReportDeleted(session, discussionAbsPath, discussions, node, fromPath);
							}
						} catch (RepositoryException ex) {
							OlapLoggers.DOC_REPOSITORY.error("[docs] could synchronize discussion from node [" + node.getPath() + "]", ex);
							onError = true;
						}
					} catch (RuntimeException ex) {
						OlapLoggers.DOC_REPOSITORY.error("[docs] could synchronize discussion nodes", ex);
						onError = true;
					}
				}
				if (onError) {
					// Returning from inside try-with-resources still closes the iterator.
					return false; // NOK
				}
			}
		} catch (IOException ex) {
			throw new RepositoryException(ex);
		}

		if (!discussions.isEmpty()) {
			return true; // OK
		}

		return null; // skipped
	}

	/**
	 * Builds an id-to-key map; if input keys share an id, the last one wins. Matches are found by
	 * child node name and returned in iterator order, not input order. Ids with no file are simply
	 * missing from the result. Unlike forEachValidDiscussion, one unreadable discussion aborts the
	 * whole call.
	 */
	public List<SbiDiscussion> getDiscussions(SESSION session, List<SbiDiscussionKey> discussionKeys, OlapPath discussionAbsPath) throws RepositoryException {
		final Map<String, SbiDiscussionKey> keys = new HashMap<>();

		for (SbiDiscussionKey discussionKey : discussionKeys) {
			keys.put(discussionKey.getId(), discussionKey);
		}

		final NODE discussionNode = getNode(session, discussionAbsPath);

		try {
			try (NodeIterator discussionNodes = getChildNodes(session, discussionNode)) {
				List<SbiDiscussion> discussions = new ArrayList<>();
				while (discussionNodes.hasNext()) {
					NODE node = (NODE) discussionNodes.nextNode();

					final String id = node.getName().getName();
					final SbiDiscussionKey key = keys.get(id);
					if (key != null) {
						SbiDiscussion discussion = unmarshallDiscussion(session, node);
						discussion.filter(key);
						discussions.add(discussion);
					}
				}
				return discussions;
			}
		} catch (IOException ex) {
			throw new RepositoryException(ex);
		}
	}

	/**
	 * The new discussion supplies its own id, which becomes the file name under discussionAbsPath.
	 * The JSON is stored as UTF-8 bytes.
	 */
	public SbiDiscussion createDiscussion(SESSION session, String userName, @Nullable String name, @Nullable String reportPath, @Nullable String schemaName, @Nullable String dimensionality, @Nullable List<SbiSharing> sharings, OlapPath discussionAbsPath)
			throws OlapDocsErrorException, RepositoryException {
		final SbiDiscussion discussion = new SbiDiscussion(userName, sharings, name, reportPath, schemaName, dimensionality);

		final String json = SbiDiscussion.asJson(discussion);
		final InputStream fileContent = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));

		final NODE discussionNode = getNode(session, discussionAbsPath);

		final OlapPath fileName = OlapPath.create(OlapPathEntry.create(discussion.getId()));
		// Because of this existence check, the overwrite flag passed to addFile below never
		// replaces an existing discussion on this path. The call fails with DUPLICATED_DISCUSSION
		// instead.
		if (hasNode(session, discussionNode, fileName)) {
			throw new OlapDocsErrorException(OlapDocsErrorCode.DUPLICATED_DISCUSSION, discussion.getId());
		}
		this.addFile(session, discussionNode, fileName, true, fileContent);

		return discussion;
	}

	/**
	 * The closed check runs before update, so a closed discussion can't be reopened here by
	 * passing closed=false. Each change rewrites the full JSON document.
	 */
	public SbiDiscussion updateDiscussion(SESSION session, String discussionId, @Nullable String name, @Nullable String reportPath, @Nullable String schemaName, @Nullable String dimensionality, @Nullable List<SbiSharing> sharings, @Nullable Boolean closed, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
		final NODE discussionNode = getNode(session, discussionAbsPath);

		final OlapPath fileName = OlapPath.create(OlapPathEntry.create(discussionId));
		final NODE node = getNode(session, discussionNode, fileName);

		final SbiDiscussion discussion = unmarshallDiscussion(session, node);
		if (discussion.isClosed()) {
			throw new OlapDocsErrorException(OlapDocsErrorCode.DISCUSSION_CLOSED, discussionId);
		}

		discussion.update(name, reportPath, schemaName, dimensionality, sharings, closed);

		final String json = SbiDiscussion.asJson(discussion);
		final InputStream fileContent = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));

		this.updateDocContent(session, node, fileContent);

		return discussion;
	}

	/**
	 * If the discussion is unaffected by the move, it returns false without writing. Otherwise it
	 * rewrites the file and appends the discussion's key so synchronizeDiscussions can report the
	 * change.
	 */
	public boolean updateDiscussionForReportMoved(SESSION session, OlapPath discussionAbsPath, List<SbiDiscussionKey> discussions, NODE discussionNode, String fromPath, String toPath) throws RepositoryException {
		final SbiDiscussion discussion = unmarshallDiscussion(session, discussionNode);
		if (!discussion.updateForReportMoved(fromPath, toPath)) {
			return false; // NOK
		}
		final String json = SbiDiscussion.asJson(discussion);
		final InputStream fileContent = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		updateDocContent(session, discussionNode, fileContent);
		discussions.add(discussion.asDiscussionKey());
		return true; // OK
	}

	/**
	 * The delete happens only when the discussion belongs to fromPath. Its key is added only if
	 * deleteDiscussion reports success.
	 */
	public boolean deleteDiscussionForReportDeleted(SESSION session, OlapPath discussionAbsPath, List<SbiDiscussionKey> discussions, NODE discussionNode, String fromPath) throws RepositoryException {
		final SbiDiscussion discussion = unmarshallDiscussion(session, discussionNode);
		if (discussion.isForReport(fromPath) && deleteDiscussion(session, discussion.getId(), discussionAbsPath)) {
			discussions.add(discussion.asDiscussionKey());
		}
		return false;
	}

	/**
	 * The file name is the discussion id itself, matching the naming used by createDiscussion.
	 */
	public boolean deleteDiscussion(SESSION session, String discussionId, OlapPath discussionAbsPath) throws RepositoryException {
		final OlapPath fileName = OlapPath.create(OlapPathEntry.create(discussionId));

		final NODE sharedNode = getNode(session, discussionAbsPath);

		if (hasNode(session, sharedNode, fileName)) {
			deleteNode(session, sharedNode, fileName);
			return true;
		}

		final NODE discussionNode = getNode(session, discussionAbsPath);
		deleteNode(session, discussionNode, fileName);
		return true;
	}

	/**
	 * Parses the content as UTF-8 JSON. The Binary is disposed in the finally whether or not
	 * parsing succeeds.
	 */
	private SbiDiscussion unmarshallDiscussion(SESSION session, NODE node) throws RepositoryException {
		final Binary content = getDocContent(session, node);
		InputStream in = content.createInputStream();
		try {
			return SbiDiscussion.fromJson(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
		} finally {
			content.dispose();
		}
	}

	/**
	 * The comment is built and added before anything is written, so a rejected comment leaves the
	 * stored file untouched. Each of the three discussion exceptions maps to its own error code
	 * carrying both the discussion id and the offending comment id.
	 */
	public SbiComment createComment(SESSION session, String userName, String discussionId, @Nullable String replyTo, @Nullable String title, CdHtmlContent content, @Nullable String[] dimensionality, @Nullable String extra, OlapPath discussionAbsPath)
			throws OlapDocsErrorException, RepositoryException {
		final NODE discussionNode = getNode(session, discussionAbsPath);

		final OlapPath fileName = OlapPath.create(OlapPathEntry.create(discussionId));
		final NODE node = getNode(session, discussionNode, fileName);

		final SbiDiscussion discussion = unmarshallDiscussion(session, node);
		if (discussion.isClosed()) {
			throw new OlapDocsErrorException(OlapDocsErrorCode.DISCUSSION_CLOSED, discussionId);
		}

		final SbiComment comment;
		try {
			comment = new SbiComment(userName, replyTo, title, content, dimensionality, extra);
			discussion.addComment(comment);
		} catch (SbiReplyCommentDimensionality ex) {
			throw new OlapDocsErrorException(OlapDocsErrorCode.COMMENT_REPLY_DIMENSIONALITY, discussionId, ex.getCommentId());
		} catch (SbiDuplicatedComment ex) {
			throw new OlapDocsErrorException(OlapDocsErrorCode.DUPLICATED_COMMENT, discussionId, ex.getCommentId());
		} catch (SbiMissingComment ex) {
			throw new OlapDocsErrorException(OlapDocsErrorCode.MISSING_COMMENT, discussionId, ex.getCommentId());
		}

		final String json = SbiDiscussion.asJson(discussion);
		final InputStream fileContent = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		this.updateDocContent(session, node, fileContent);

		return comment;
	}

	/**
	 * Same read-check-change-write cycle as createComment. A duplicate can't arise when editing,
	 * so only the dimensionality and missing-comment cases are translated.
	 */
	public SbiComment updateComment(SESSION session, String discussionId, String commentId, @Nullable String title, @Nullable CdHtmlContent content, @Nullable String[] dimensionality, @Nullable String extra, OlapPath discussionAbsPath)
			throws OlapDocsErrorException, RepositoryException {
		final NODE discussionNode = getNode(session, discussionAbsPath);

		final OlapPath fileName = OlapPath.create(OlapPathEntry.create(discussionId));
		final NODE node = getNode(session, discussionNode, fileName);

		final SbiDiscussion discussion = unmarshallDiscussion(session, node);
		if (discussion.isClosed()) {
			throw new OlapDocsErrorException(OlapDocsErrorCode.DISCUSSION_CLOSED, discussionId);
		}

		final SbiComment comment;
		try {
			comment = discussion.updateComment(commentId, title, content, dimensionality, extra);
		} catch (SbiReplyCommentDimensionality ex) {
			throw new OlapDocsErrorException(OlapDocsErrorCode.COMMENT_REPLY_DIMENSIONALITY, discussionId, ex.getCommentId());
		} catch (SbiMissingComment ex) {
			throw new OlapDocsErrorException(OlapDocsErrorCode.MISSING_COMMENT, discussionId, ex.getCommentId());
		}

		final String json = SbiDiscussion.asJson(discussion);
		final InputStream fileContent = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		this.updateDocContent(session, node, fileContent);

		return comment;
	}

	/**
	 * Returns true whenever no exception escapes. What happens for an unknown commentId is decided
	 * by SbiDiscussion.deleteComment.
	 */
	public boolean deleteComment(SESSION session, String discussionId, String commentId, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
		final NODE discussionNode = getNode(session, discussionAbsPath);

		final OlapPath fileName = OlapPath.create(OlapPathEntry.create(discussionId));
		final NODE node = getNode(session, discussionNode, fileName);

		final SbiDiscussion discussion = unmarshallDiscussion(session, node);
		if (discussion.isClosed()) {
			throw new OlapDocsErrorException(OlapDocsErrorCode.DISCUSSION_CLOSED, discussionId);
		}

		discussion.deleteComment(commentId);

		final String json = SbiDiscussion.asJson(discussion);
		final InputStream fileContent = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		this.updateDocContent(session, node, fileContent);

		return true;
	}

	/**
	 * Turns a null from getParentX into a PathNotFoundException, for callers that require a parent
	 * to exist.
	 */
	public NODE getParent(SESSION session, NODE node) throws RepositoryException {
		final NODE parent = getParentX(session, node);
		if (parent == null) {
			throw new PathNotFoundException("No parent for [" + node.getPath() + "]");
		}
		return parent;
	}

	public abstract @Nullable NODE getParentX(SESSION session, NODE node) throws RepositoryException;

	public abstract boolean isSame(SESSION session, NODE node, NODE otherNode) throws RepositoryException;

	public abstract boolean isChildOf(SESSION session, NODE node, NODE parentNode) throws RepositoryException;

	public abstract void deleteNode(SESSION session, NODE node, OlapPath relPath) throws RepositoryException;

	/**
	 * Resolves relPath against the node's absolute path and delegates to the absolute-path
	 * version. For example, node /discussions with relPath "abc" checks /discussions/abc.
	 */
	public boolean hasNode(SESSION session, NODE node, OlapPath relPath) throws RepositoryException {
		final OlapPath absPath = node.getPath().append(relPath);
		return nodeExists(session, absPath);
	}

	public NODE getNode(SESSION session, NODE node, OlapPath relPath) throws RepositoryException {
		final OlapPath absPath = node.getPath().append(relPath);
		return getNode(session, absPath);
	}

	public abstract NodeIterator getChildNodes(SESSION session, NODE node) throws RepositoryException;

	/**
	 * Walks relPath one entry at a time, reusing existing children and creating the missing ones.
	 * When directory is false, the last entry is treated as a file name and is not created. For
	 * a/b/c.txt with false, it ensures a and a/b and returns b; with true, it also creates c.txt
	 * as a directory. An empty relPath returns node.
	 */
	public NODE addDirectories(SESSION session, NODE node, boolean directory, OlapPath relPath) throws RepositoryException {
		List<OlapPathEntry> parts = relPath.getEntries();
		NODE dir = node;
		for (int i = 0; i < parts.size(); i++) {
			OlapPathEntry part = parts.get(i);

			if (!directory && i == parts.size() - 1) {
				break;
			}

			if (dir.hasNode(part)) {
				dir = (NODE) dir.getNode(part);
			} else {
				dir = addDirectory(session, dir, OlapPath.create(part));
			}
		}
		return dir;
	}

	public abstract NODE addDirectory(SESSION session, NODE parentNode, OlapPath relPath) throws RepositoryException;

	public abstract NODE addFile(SESSION session, NODE parentNode, OlapPath relPath, boolean overwrite, InputStream content) throws RepositoryException;

	public void forEachNode(SESSION session, NODE root, Consumer<NODE> consumer) throws RepositoryException {
		// Do nothing
	}

	public String getAllPermissions(SESSION session) throws RepositoryException {
		return "";
	}

	/**
	 * Walks from the node up to the root, consulting only "report:Label" nodes. At each label, a
	 * sharing for the user's role wins at once; otherwise an enabled everybody sharing wins. A
	 * label with only other roles' sharings disables everybody sharings further up. Example: /a
	 * has everybody=read and /a/b has role X=write. A role-Y user asking about /a/b/c gets null,
	 * while a role-X user gets write.
	 */
	public @Nullable OlapDocsPermissions getPermissions(SESSION session, OlapPath absPath) throws RepositoryException {
		NODE node = getNode(session, absPath);
		boolean isEverybodyEnabled = true;
		NODE parentNode = node;
		while (parentNode != null) {
			if (parentNode.getPrimaryNodeType().isNodeType("report:Label")) {
				final NodeMeta meta = getMeta(session, parentNode);
				final List<OlapDocsSharing> sharings = meta.getPermissions();
				OlapDocsSharing everybodySharing = null;
				boolean overridingEverybody = false;
				// Within one label, a matching role is returned regardless of list order, so it
				// beats an everybody sharing at the same level. An everybody sharing at a label is
				// returned before overridingEverybody can disable it.
				for (OlapDocsSharing sharing : sharings) {
					final boolean isEverybody = OlapDocsHelper.isSharingEverybody(sharing);
					if (isEverybody) {
						if (isEverybodyEnabled) {
							everybodySharing = sharing;
						}
					} else {
						if (session.getRequestUserRole().equals(sharing.getRoleName())) {
							return sharing.getPermissions();
						}
						overridingEverybody = true;
					}
				}

				if (everybodySharing != null) {
					return everybodySharing.getPermissions();
				}

				if (overridingEverybody) {
					isEverybodyEnabled = false;
				}
			}
			parentNode = (NODE) parentNode.getParentX();
		}
		return null;
	}

	public abstract NodeMeta getMeta(SESSION session, NODE node) throws RepositoryException;

	public abstract void updatePermissions(SESSION session, NODE node, List<OlapDocsSharing> sharings) throws RepositoryException;

	public abstract void updatePermissions(SESSION session, NODE node, boolean applyInheritedPermissions, List<OlapDocsSharing> sharings) throws RepositoryException;

	/**
	 * Fills in defaults before delegating: a null applyInheritedPermissions becomes true, and a
	 * null sharings becomes an empty list.
	 */
	public void updatePermissionsX(SESSION session, NODE node, @Nullable Boolean applyInheritedPermissions, @Nullable List<OlapDocsSharing> sharings) throws RepositoryException {
		// defaults
		if (applyInheritedPermissions == null) {
			applyInheritedPermissions = true;
		}
		if (sharings == null) {
			sharings = new ArrayList<>();
		}

		this.updatePermissions(session, node, applyInheritedPermissions, sharings);
	}

	public abstract void updateDocContent(SESSION session, NODE node, InputStream content) throws RepositoryException;

	public abstract void getDocContent(SESSION session, NODE node, OlapDocsDoc doc, boolean withContent) throws RepositoryException;

	/**
	 * Every caller in this class disposes the returned Binary in a finally block once it has read
	 * the content.
	 */
	public abstract Binary getDocContent(SESSION session, NODE node) throws RepositoryException;

	public abstract void installWebDashboards(SESSION session, OlapPath srcPath, OlapPath destPath, File zipFile, Predicate<String> entryNameFilter, boolean importAcl) throws RepositoryException;

	public abstract void installWebDashboardsFromBackup(SESSION session, OlapPath srcPath, OlapPath destPath, String backupName) throws RepositoryException;
}
