/*
 * Wraps one login to a Repository, holding the requesting user, role, optional docs profile and a
 * read-only flag. Most calls are forwarded to the repository with the session itself as the first
 * argument, so the repository acts for that identity. Changing calls first go through
 * assertReadWriteConnection, which throws before the repository is reached when the session is
 * read-only: commit, remove, move, copy, and creating, updating or deleting discussions and
 * comments. Subclasses supply logout and doCommit, and commit wraps doCommit with the same check.
 */
package rallemex.dorvefen.server.repository;

import rallemex.common.utils.CdHtmlContent;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.fs.OlapAttachment;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.server.discussion.SbiComment;
import rallemex.dorvefen.server.discussion.SbiDiscussion;
import rallemex.dorvefen.server.discussion.SbiSharing;
import rallemex.dorvefen.server.discussion.index.SbiDiscussionKey;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * NODE is the node type the concrete repository returns; getNode casts the repository's result to
 * it.
 */
public abstract class Session<NODE extends Node> {

    protected final Repository repository;
    /**
     * Fixed at construction, so a session never switches between read-only and writable; open a
     * new session to change it.
     */
    protected final boolean readOnly;

    /**
     * Identity values are stored as given, with no null or blank check.
     */
    private final String requestUser;
    private final String requestUserRole;

    /**
     * May be null; getDocsProfile passes the null straight through to callers.
     */
    @Nullable
    private final OlapRoleFlatDocsProfile profile;

    /**
     * Protected, so sessions are built only by subclasses, such as the FileSession that
     * FileRepositoryEmpty.login creates with these same five arguments.
     */
    protected Session(Repository repository, boolean readOnly, String requestUser, String requestUserRole, @Nullable OlapRoleFlatDocsProfile profile) {
        this.repository = repository;
        this.readOnly = readOnly;
        this.requestUser = requestUser;
        this.requestUserRole = requestUserRole;
        this.profile = profile;
    }

    public Repository repository() {
        return repository;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getRequestUser() {
        return requestUser;
    }

    public String getRequestUserRole() {
        return requestUserRole;
    }

    @Nullable
    public OlapRoleFlatDocsProfile getDocsProfile() {
        return profile;
    }

    /**
     * Each subclass decides what ending the login releases; nothing here calls logout.
     */
    public abstract void logout();

    /**
     * A read-only session gets a RuntimeException here and doCommit never runs.
     */
    public void commit() throws RepositoryException {
        assertReadWriteConnection("commit");
        doCommit();
    }

    /**
     * Reached through commit only after the read-only check has passed.
     */
    protected abstract void doCommit() throws RepositoryException;

    /**
     * Does not pass this session, so the temporary file does not depend on the user, and no
     * read-only check applies.
     */
    public File createTmpFileForUpload(File tmpDirectory, String extension) throws IOException {
        return repository.createTmpFileForUpload(tmpDirectory, extension);
    }

    /**
     * May return null; FileRepositoryEmpty, for one, returns null for every path, so callers must
     * handle it.
     */
    @Nullable
    public OlapAttachment download(File tmpDirectory, OlapPath absPath, List<String> entries) throws IOException, RepositoryException {
        return repository.download(this, tmpDirectory, absPath, entries);
    }

    public OlapDocsPermissions getPermissions(OlapPath absPath) throws RepositoryException {
        return repository.getPermissions(this, absPath);
    }

    public boolean isAncestorOf(OlapPath path1, OlapPath path2) throws RepositoryException {
        return repository.isAncestorOf(this, path1, path2);
    }

    public boolean nodeExists(OlapPath absPath) throws RepositoryException {
        return repository.nodeExists(this, absPath);
    }

    /**
     * The cast to a type variable is unchecked at runtime because of erasure, so a node of another
     * type would only fail where the caller uses it as NODE.
     */
    public NODE getNode(OlapPath absPath) throws RepositoryException {
        return (NODE) repository.getNode(this, absPath);
    }

    public void removeItem(OlapPath absPath) throws RepositoryException {
        // The check comes first so a read-only session fails before the repository is asked to
        // delete anything. It raises RuntimeException, not RepositoryException.
        assertReadWriteConnection("remove");
        repository.delete(this, absPath);
    }

    public void move(OlapPath srcAbsPath, OlapPath destAbsPath) throws RepositoryException {
        assertReadWriteConnection("move");
        repository.move(this, srcAbsPath, destAbsPath);
    }

    public void copy(OlapPath srcAbsPath, OlapPath destAbsPath) throws RepositoryException {
        assertReadWriteConnection("copy");
        repository.copy(this, srcAbsPath, destAbsPath);
    }

    /**
     * A read, so no read-only check; the consumer is called once per discussion the repository
     * supplies.
     */
    public void forEachValidDiscussion(OlapPath discussionAbsPath, Consumer<SbiDiscussion> consumer) throws RepositoryException {
        repository.forEachValidDiscussion(this, discussionAbsPath, consumer);
    }

    /**
     * Forwarded without the read-only check. The Boolean result may be null, which
     * FileRepositoryEmpty returns on every call.
     */
    @Nullable
    public Boolean synchronizeDiscussions(List<SbiDiscussionKey> discussions, OlapPath discussionAbsPath, String fromPath, @Nullable String toPath) throws RepositoryException {
        return repository.synchronizeDiscussions(this, discussions, discussionAbsPath, fromPath, toPath);
    }

    public List<SbiDiscussion> getDiscussions(List<SbiDiscussionKey> discussionKeys, OlapPath discussionAbsPath) throws RepositoryException {
        return repository.getDiscussions(this, discussionKeys, discussionAbsPath);
    }

    /**
     * userName is passed separately and is not taken from requestUser, so the caller chooses the
     * author.
     */
    public SbiDiscussion createDiscussion(String userName, String name, @Nullable String reportPath, @Nullable String schemaName, @Nullable String dimensionality, @Nullable List<SbiSharing> sharings, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
        assertReadWriteConnection("create-discussion");
        return repository.createDiscussion(this, userName, name, reportPath, schemaName, dimensionality, sharings, discussionAbsPath);
    }

    public SbiDiscussion updateDiscussion(String discussionId, @Nullable String name, @Nullable String reportPath, @Nullable String schemaName, @Nullable String dimensionality, @Nullable List<SbiSharing> sharings, @Nullable Boolean closed, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
        assertReadWriteConnection("udpate-discussion");
        return repository.updateDiscussion(this, discussionId, name, reportPath, schemaName, dimensionality, sharings, closed, discussionAbsPath);
    }

    public boolean deleteDiscussion(String discussionId, OlapPath discussionAbsPath) throws RepositoryException {
        assertReadWriteConnection("delete-discussion");
        return repository.deleteDiscussion(this, discussionId, discussionAbsPath);
    }

    public SbiComment createComment(String userName, String discussionId, @Nullable String replyTo, @Nullable String title, CdHtmlContent content, @Nullable String[] dimensionality, @Nullable String extra, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
        assertReadWriteConnection("create-comment");
        return repository.createComment(this, userName, discussionId, replyTo, title, content, dimensionality, extra, discussionAbsPath);
    }

    public SbiComment updateComment(String discussionId, String commentId, @Nullable String title, @Nullable CdHtmlContent content, @Nullable String[] dimensionality, @Nullable String extra, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
        assertReadWriteConnection("update-comment");
        return repository.updateComment(this, discussionId, commentId, title, content, dimensionality, extra, discussionAbsPath);
    }

    public boolean deleteComment(String discussionId, String commentId, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
        assertReadWriteConnection("delete-comment");
        return repository.deleteComment(this, discussionId, commentId, discussionAbsPath);
    }

    /**
     * Walks from any given root node, not only the repository root, and applies no read-only
     * check.
     */
    public void forEachNode(Node root, Consumer<Node> consumer) throws RepositoryException {
        repository.forEachNode(this, root, consumer);
    }

    public String getAllPermissions() throws RepositoryException {
        return repository.getAllPermissions(this);
    }

    /**
     * The operation label only appears in the message. For example, commit on a read-only session
     * throws "internal error: read-only connection (commit)". The exception is unchecked, so
     * callers need no throws clause for it.
     */
    private void assertReadWriteConnection(String operation) {
        if (readOnly) throw new RuntimeException("internal error: read-only connection (" + operation + ")");
    }

    /**
     * Forwarded without the read-only check, as is the restore from backup below.
     */
    public void installWebDashboards(OlapPath app, OlapPath backups, File zip, Predicate<String> filter, boolean backup) throws RepositoryException {
        repository.installWebDashboards(this, app, backups, zip, filter, backup);
    }

    public void installWebDashboardsFromBackup(OlapPath app, OlapPath backups, String timestamp) throws RepositoryException {
        repository.installWebDashboardsFromBackup(this, app, backups, timestamp);
    }

}
