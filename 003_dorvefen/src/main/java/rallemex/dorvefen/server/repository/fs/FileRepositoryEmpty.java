/*
 * A FileRepository that holds no documents. login hands out ordinary FileSessions, but lookups
 * find nothing and the root is the only path getNode resolves. Delete, move, copy, deleteNode and
 * dashboard installs return without doing anything. Calls that must return or store a discussion,
 * comment, file, directory, metadata or content throw instead. Calls come in through Session,
 * which runs its read-only check first, so a read-only remove still raises RuntimeException even
 * though the delete here would do nothing.
 */
package rallemex.dorvefen.server.repository.fs;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdHtmlContent;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.fs.OlapAttachment;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsMimeTypes;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.discussion.SbiComment;
import rallemex.dorvefen.server.discussion.SbiDiscussion;
import rallemex.dorvefen.server.discussion.SbiSharing;
import rallemex.dorvefen.server.discussion.index.SbiDiscussionKey;
import rallemex.dorvefen.server.repository.Binary;
import rallemex.dorvefen.server.repository.NodeMeta;
import rallemex.dorvefen.server.repository.PathNotFoundException;
import rallemex.dorvefen.server.repository.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class FileRepositoryEmpty extends FileRepository {

    /**
     * Protected, so it is built from a subclass or this package. Apart from the super call it only
     * writes two info log lines.
     */
    protected FileRepositoryEmpty(CdVFileSystem vfs, OlapDocsMimeTypes mimeTypes) {
        super(vfs, mimeTypes, false);
        OlapLoggers.DOC_REPOSITORY.info("[docs] starting the docs (file empty) repository");
        OlapLoggers.DOC_REPOSITORY.info("[docs] docs (file) repository started");
    }

    @Override
    public boolean isDocs() {
        return false;
    }

    @Override
    public void shutdown() {
        // nothing to do
    }

    @Override
    public void logConfiguration() {
        // nothing to do
    }

    @Override
    public OlapPath root() {
        return OlapPath.ROOT;
    }

    @Override
    public FileSession login(String userName, String roleName, boolean readOnly, @Nullable OlapRoleFlatDocsProfile profile) throws RepositoryException {
        return new FileSession(this, readOnly, userName, roleName, profile);
    }

    @Override
    @Nullable
    public OlapAttachment download(FileSession session, File tmpDirectory, OlapPath absPath, List<String> entries) throws IOException, RepositoryException {
        return null;
    }

    @Override
    public boolean isAncestorOf(FileSession session, OlapPath absPath1, OlapPath absPath2) throws RepositoryException {
        return false;
    }

    @Override
    public boolean nodeExists(FileSession session, OlapPath absPath) throws RepositoryException {
        return false;
    }

    @Override
    public FileNode getNode(FileSession session, OlapPath absPath) throws RepositoryException {
        if (absPath.isEmpty()) {
            OlapFile file = this.fs.create(FilePathUtils.toFilePath(absPath));
            return new FileNode(session, file);
        }
        throw new PathNotFoundException(absPath.toErrorPath());
    }

    @Override
    public void delete(FileSession session, OlapPath absPath) throws RepositoryException {
        // nothing to do
    }

    @Override
    public void move(FileSession session, OlapPath srcAbsPath, OlapPath destAbsPath) throws RepositoryException {
        // nothing to do
    }

    @Override
    public void copy(FileSession session, OlapPath srcAbsPath, OlapPath destAbsPath) throws RepositoryException {
        // nothing to do
    }

    @Override
    public void forEachValidDiscussion(FileSession session, OlapPath discussionAbsPath, Consumer<SbiDiscussion> consumer) throws RepositoryException {
        // nothing to do
    }

    @Override
    @Nullable
    public Boolean synchronizeDiscussions(FileSession session, List<SbiDiscussionKey> discussions, OlapPath discussionAbsPath, String fromPath, @Nullable String toPath) throws RepositoryException {
        return null;
    }

    @Override
    public List<SbiDiscussion> getDiscussions(FileSession session, List<SbiDiscussionKey> discussionKeys, OlapPath discussionAbsPath) throws RepositoryException {
        return new ArrayList<>();
    }

    @Override
    public SbiDiscussion createDiscussion(FileSession session, String userName, @Nullable String name, @Nullable String reportPath, @Nullable String schemaName, @Nullable String dimensionality, @Nullable List<SbiSharing> sharings, OlapPath discussionAbsPath) throws RepositoryException {
        throw new RepositoryException("create discussion error");
    }

    @Override
    public SbiDiscussion updateDiscussion(FileSession session, String discussionId, @Nullable String name, @Nullable String reportPath, @Nullable String schemaName, @Nullable String dimensionality, @Nullable List<SbiSharing> sharings, @Nullable Boolean closed, OlapPath discussionAbsPath) throws RepositoryException {
        throw new RepositoryException("update discussion error");
    }

    @Override
    public boolean updateDiscussionForReportMoved(FileSession session, OlapPath discussionAbsPath, List<SbiDiscussionKey> discussions, FileNode discussionNode, String fromPath, String toPath) throws RepositoryException {
        throw new RepositoryException("update discussion (report-moved) error");
    }

    @Override
    public boolean deleteDiscussionForReportDeleted(FileSession session, OlapPath discussionAbsPath, List<SbiDiscussionKey> discussions, FileNode discussionNode, String fromPath) throws RepositoryException {
        throw new RepositoryException("delete discussion (report-deleted) error");
    }

    @Override
    public boolean deleteDiscussion(FileSession session, String discussionId, OlapPath discussionAbsPath) throws RepositoryException {
        throw new RepositoryException("delete discussion error");
    }

    @Override
    public SbiComment createComment(FileSession session, String userName, String discussionId, @Nullable String replyTo, @Nullable String title, CdHtmlContent content, @Nullable String[] dimensionality, @Nullable String extra, OlapPath discussionAbsPath) throws RepositoryException {
        throw new RepositoryException("create comment error");
    }

    @Override
    public SbiComment updateComment(FileSession session, String discussionId, String commentId, @Nullable String title, @Nullable CdHtmlContent content, @Nullable String[] dimensionality, @Nullable String extra, OlapPath discussionAbsPath) throws RepositoryException {
        throw new RepositoryException("update comment error");
    }

    @Override
    public boolean deleteComment(FileSession session, String discussionId, String commentId, OlapPath discussionAbsPath) throws RepositoryException {
        throw new RepositoryException("delete comment error");
    }

    @Override
    @Nullable
    public FileNode getParentX(FileSession session, FileNode node) throws RepositoryException {
        throw new PathNotFoundException("No parent for [" + node.getPath() + "]");
    }

    @Override
    public boolean isSame(FileSession session, FileNode node, FileNode other) throws RepositoryException {
        return false;
    }

    @Override
    public boolean isChildOf(FileSession session, FileNode node, FileNode other) throws RepositoryException {
        return false;
    }

    @Override
    public void deleteNode(FileSession session, FileNode node, OlapPath relPath) throws RepositoryException {
        // nothing to do
    }

    @Override
    public FileNodeIterator getChildNodes(FileSession session, FileNode node) throws RepositoryException {
        return new FileNodeIteratorEmpty();
    }

    @Override
    public FileNode addDirectory(FileSession session, FileNode node, OlapPath name) throws RepositoryException {
        // The message carries both the parent path and the requested name.
        throw new RepositoryException("Could not add the directory [" + node.getPath() + "] [" + name + "]");
    }

    @Override
    public FileNode addFile(FileSession session, FileNode node, OlapPath name, boolean applyInheritedPermissions, InputStream fileContent) throws RepositoryException {
        throw new RepositoryException("Could not add the file [" + node.getPath() + "]");
    }

    @Override
    public NodeMeta getMeta(FileSession session, FileNode node) throws RepositoryException {
        throw new RepositoryException("Could not retrieve meta-information for [" + node.getPath() + "]");
    }

    @Override
    public void updatePermissions(FileSession session, FileNode node, List<OlapDocsSharing> sharings) throws RepositoryException {
        throw new RepositoryException("Could not update permissions for [" + node.getPath() + "]");
    }

    @Override
    public void updatePermissions(FileSession session, FileNode node, boolean applyInheritedPermissions, List<OlapDocsSharing> sharings) throws RepositoryException {
        throw new RepositoryException("Could not update permissions for [" + node.getPath() + "]");
    }

    @Override
    public void updateDocContent(FileSession session, FileNode node, InputStream fileContent) throws RepositoryException {
        throw new RepositoryException("Could not update the file [" + node.getPath() + "]");
    }

    @Override
    public void getDocContent(FileSession session, FileNode node, OlapDocsDoc doc, boolean withFileData) throws RepositoryException {
        // Throws PathNotFoundException, the same type getNode uses for an unknown path, rather
        // than filling doc.
        throw new PathNotFoundException(node.getPath().toErrorPath());
    }

    @Override
    public Binary getDocContent(FileSession session, FileNode node) throws RepositoryException {
        throw new PathNotFoundException(node.getPath().toErrorPath());
    }

    @Override
    public void installWebDashboards(FileSession session, OlapPath app, OlapPath backups, File zip, Predicate<String> filter, boolean backup) throws RepositoryException {
        // nothing to do
    }

    @Override
    public void installWebDashboardsFromBackup(FileSession session, OlapPath app, OlapPath backups, String timestamp) throws RepositoryException {
        // nothing to do
    }

}
