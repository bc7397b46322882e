/*
 * Wraps one repository Session for a single request, together with the request context (user,
 * roles, temp directory, auto-install flags), the OlapDocsRepository (repository type, permission
 * rules, setup helper) and a PathHelper that builds the root paths. Path builder methods forward
 * to the helper. Node getters resolve those paths through the session and turn a
 * RepositoryException into an OlapDocsErrorException that carries REPORT_APP_NODE_NOT_FOUND and
 * the failing path. Discussion, comment, move, copy, remove, download, install, commit and logout
 * calls pass straight through to the session. Permission lookups are handed the companion
 * OlapDocsSessionR view that the constructor builds once.
 */
package rallemex.dorvefen.gwt.server.reporting.repository;

import rallemex.common.utils.CdHtmlContent;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.fs.OlapAttachment;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntityRepositoryType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.repository.docs.OlapDocsActualRepositorySetupHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.server.discussion.SbiComment;
import rallemex.dorvefen.server.discussion.SbiDiscussion;
import rallemex.dorvefen.server.discussion.SbiSharing;
import rallemex.dorvefen.server.discussion.index.SbiDiscussionKey;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.PathHelper;
import rallemex.dorvefen.server.repository.PathNotFoundException;
import rallemex.dorvefen.server.repository.RepositoryException;
import rallemex.dorvefen.server.repository.Session;
import rallemex.dorvefen.server.repository.fs.FileRepositoryTenantRootException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapDocsSession {

	private final IOlapDocsRequestContext requestContext;
	private final OlapDocsRepository repository;
	private final PathHelper helper;
	private final Session session;

	/**
	 * Built once per session and shared by every permission lookup and by asNoSave(), so all of
	 * them see the same view object.
	 */
	private final OlapDocsSessionR asNoSave; // do not save

	public OlapDocsSession(IOlapDocsRequestContext requestContext, OlapDocsRepository repository, PathHelper helper, Session session) throws OlapDocsErrorException, RepositoryException {
		this.requestContext = requestContext;
		this.repository = repository;
		this.helper = helper;
		this.session = session;
		// Built only after the four fields are assigned, so the view receives a fully wired
		// session even though this constructor has not yet returned.
		this.asNoSave = new OlapDocsSessionR(this);

		// The guard skips building the message when debug is off; the identity hash of the wrapped
		// session lets this entry be matched with the one written by logout.
		if (OlapLoggers.DOC_REPOSITORY_SESSION.isDebugEnabled()) {
			OlapLoggers.DOC_REPOSITORY_SESSION.debug("[docs] session created : " + this.logInfo() + " (" + System.identityHashCode(this.session) + ")");
		}
	}

	/**
	 * Comes from the request context; createTmpFileForUpload and download do not read it and take
	 * their directory as an argument instead.
	 */
	public File getTmpDirectory() {
		return this.requestContext.getTmpDirectory();
	}

	/**
	 * Both permission lookups pass the no-save view rather than this session, and forward
	 * reportApp unchanged, which may be null.
	 */
	public OlapDocsPermissions getLabelNodePermissions(Node node, @Nullable OlapDocsPermsBypass reportApp) throws OlapDocsErrorException {
		return this.repository.getLabelNodePermissions(this.asNoSave, node, reportApp);
	}

	public OlapDocsPermissions getDocNodePermissions(Node node, @Nullable OlapDocsPermsBypass reportApp) throws OlapDocsErrorException {
		return this.repository.getDocNodePermissions(this.asNoSave, node, reportApp);
	}

	public boolean isWebReportingAutoInstall() {
		return this.requestContext.isWebReportingAutoInstall();
	}

	public boolean isWebDashboardsAutoInstall() {
		return this.requestContext.isWebDashboardsAutoInstall();
	}

	@Nullable
	public CdVersion getVersion() {
		return this.requestContext.getVersion();
	}

	public OlapDocsEntityRepositoryType getDocsType() {
		return this.repository.getType();
	}

	public boolean isReportingMF() {
		return this.helper.isReportingMF();
	}

	/**
	 * Used as a guard: it throws an unchecked RuntimeException, not an OlapDocsErrorException,
	 * whenever the helper reports a non-Dashboards session.
	 */
	public void assertReportingMF() {
		if (!this.isReportingMF()) {
			throw new RuntimeException("[internal] unexpected non Dashboards session");
		}
	}

	public PathHelper pathHelper() {
		return this.helper;
	}

	/**
	 * Returns the repository's static array itself, not a copy, so an element written by any
	 * caller is seen by every session.
	 */
	public OlapPath[] getUsers() {
		return OlapDocsRepository.NODE_USERS;
	}

	/**
	 * Log lines identify a session only by user name, so two sessions of the same user are told
	 * apart only by the identity hash in the debug lines.
	 */
	public String logInfo() {
		return this.getUserName();
	}

	public OlapDocsSessionR asNoSave() {
		return this.asNoSave;
	}

	public IOlapDocsRequestContext requestContext() {
		return this.requestContext;
	}

	/**
	 * Read-only state comes from the wrapped repository session, while the role checks below come
	 * from the request context.
	 */
	public boolean isReadOnly() {
		return this.session.isReadOnly();
	}

	/**
	 * Role answers come from the request context alone; they do not look at node permissions in
	 * the repository.
	 */
	public boolean isAdministrator() {
		return this.requestContext.isAdministrator();
	}

	public boolean isDocAdministrator() {
		return this.requestContext.isDocAdministrator();
	}

	public boolean isLayersReader() {
		return this.requestContext.isLayersReader();
	}

	public boolean isLayersWriter() {
		return this.requestContext.isLayersWriter();
	}

	public boolean isSnapshotWriter() {
		return this.requestContext.isSnapshotWriter();
	}

	public boolean isAppCreator() {
		return this.requestContext.isAppCreator();
	}

	/**
	 * The principal is dereferenced with no null check, so the request context must always supply
	 * a user, otherwise this throws NullPointerException; logInfo and getNodeRootReportDataUser
	 * depend on it.
	 */
	public String getUserName() {
		OlapPrincipal user = this.requestContext.getUser();
		return user.getName();
	}

	@Nullable
	public String getUserTenantName() {
		// A user with no tenant yields null here, not an empty name.
		OlapPrincipal user = this.requestContext.getUser();
		OlapTenant tenant = user.getTenant();
		return tenant != null ? tenant.getName() : null;
	}

	// =========================================================================
	// BUILD NODES PATH WITH tenant
	// =========================================================================

	public OlapPath NODE_ROOT_PATH(boolean forceGlobal) {
		// Each path builder forwards forceGlobal unchanged, and the helper alone decides how it
		// shapes the path; nothing is cached here, so every call builds a new path.
		return this.helper.NODE_ROOT_PATH(forceGlobal);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_PATH(boolean forceGlobal) {
		return this.helper.NODE_ROOT_IC3_REPORT_PATH(forceGlobal);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_APP_PATH(boolean forceGlobal) {
		return this.helper.NODE_ROOT_IC3_REPORT_APP_PATH(forceGlobal);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_HELP_PATH(boolean forceGlobal) {
		return this.helper.NODE_ROOT_IC3_REPORT_HELP_PATH(forceGlobal);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_APP_BACKUPS_PATH(boolean forceGlobal) {
		return this.helper.NODE_ROOT_IC3_REPORT_APP_BACKUPS_PATH(forceGlobal);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_DOC_PATH(boolean forceGlobal) {
		return this.helper.NODE_ROOT_IC3_REPORT_DOC_PATH(forceGlobal);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_PLUGINS_PATH(boolean forceGlobal) {
		return this.helper.NODE_ROOT_IC3_REPORT_PLUGINS_PATH(forceGlobal);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_APP_LOCAL_PATH(boolean forceGlobal) {
		return this.helper.NODE_ROOT_IC3_REPORT_APP_LOCAL_PATH(forceGlobal);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_GIZMOS_PATH(boolean forceGlobal) {
		return this.helper.NODE_ROOT_IC3_REPORT_GIZMOS_PATH(forceGlobal);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_PATH(boolean forceGlobal, OlapDocsGizmoEntityType type) {
		return this.helper.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_PATH(forceGlobal, type);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_SHARED_PATH(boolean forceGlobal, OlapDocsGizmoEntityType type) {
		return this.helper.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_SHARED_PATH(forceGlobal, type);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_USERS_PATH(boolean forceGlobal, OlapDocsGizmoEntityType type) {
		return this.helper.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_USERS_PATH(forceGlobal, type);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_APP_LOCAL_SERVICE_PATH(boolean forceGlobal) {
		return this.helper.NODE_ROOT_IC3_REPORT_APP_LOCAL_SERVICE_PATH(forceGlobal);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_APP_LOCAL_ENTITY_PATH(boolean forceGlobal, OlapDocsAppLocalEntityType type) {
		return this.helper.NODE_ROOT_IC3_REPORT_APP_LOCAL_ENTITY_PATH(forceGlobal, type);
	}

	/**
	 * Data and discussion paths take no forceGlobal flag; the helper decides their root on its
	 * own.
	 */
	public OlapPath NODE_ROOT_IC3_REPORT_DATA_PATH() {
		return this.helper.NODE_ROOT_IC3_REPORT_DATA_PATH();
	}

	public OlapPath NODE_ROOT_IC3_REPORT_DATA_SHARED_PATH() {
		return this.helper.NODE_ROOT_IC3_REPORT_DATA_SHARED_PATH();
	}

	public OlapPath NODE_ROOT_IC3_REPORT_DATA_USERS_PATH() {
		return this.helper.NODE_ROOT_IC3_REPORT_DATA_USERS_PATH();
	}

	public OlapPath NODE_ROOT_IC3_REPORT_DISCUSSION_PATH() {
		return this.helper.NODE_ROOT_IC3_REPORT_DISCUSSION_PATH();
	}

	// =========================================================================
	// GET NODES WITH tenant
	// =========================================================================

	public final Node getNodeRoot(boolean forceGlobal) throws OlapDocsErrorException {
		// The method is final, so subclasses cannot change how the tenant root is resolved.
		OlapPath path = this.NODE_ROOT_PATH(forceGlobal);
		try {
			return this.session.getNode(path);
		} catch (FileRepositoryTenantRootException ex) {
			// A missing tenant file-system root gets its own error code and no path, so callers
			// can tell it apart from an ordinary missing node.
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.TENANT_FILE_SYSTEM_ROOT_MISSING);
		} catch (RepositoryException ex) {
			// Every other repository failure, including a plain missing node, becomes
			// REPORT_APP_NODE_NOT_FOUND with the path in error form.
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReport(boolean forceGlobal) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_PATH(forceGlobal);
		try {
			// Some getters go through this.getNode and others call session.getNode directly; both
			// reach the same session call, so the result and errors are the same.
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportApp(boolean forceGlobal) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_APP_PATH(forceGlobal);
		try {
			return this.session.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportHelp(boolean forceGlobal) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_HELP_PATH(forceGlobal);
		try {
			return this.session.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportAppBackups(boolean forceGlobal) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_APP_BACKUPS_PATH(forceGlobal);
		try {
			return this.session.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportAppBackup(boolean forceGlobal, String timestamp, OlapPathEntry name) throws OlapDocsErrorException {
		// The path is the backups root, then an entry made from the timestamp string, then the
		// given name entry; for timestamp T and name N it resolves backups/T/N.
		OlapPath path = this.NODE_ROOT_IC3_REPORT_APP_BACKUPS_PATH(forceGlobal)
				.append(OlapPathEntry.create(timestamp))
				.append(name);
		try {
			return this.session.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportDoc(boolean forceGlobal) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_DOC_PATH(forceGlobal);
		try {
			return this.session.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportPlugins(boolean forceGlobal) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_PLUGINS_PATH(forceGlobal);
		try {
			return this.session.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportAppLocal(boolean forceGlobal) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_APP_LOCAL_PATH(forceGlobal);
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportGizmos(boolean forceGlobal) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_GIZMOS_PATH(forceGlobal);
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportGizmosEntity(boolean forceGlobal, OlapDocsGizmoEntityType type) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_PATH(forceGlobal, type);
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportGizmosEntityShared(boolean forceGlobal, OlapDocsGizmoEntityType type) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_SHARED_PATH(forceGlobal, type);
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportGizmosEntityUsers(boolean forceGlobal, OlapDocsGizmoEntityType type) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_USERS_PATH(forceGlobal, type);
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportAppLocalService(boolean forceGlobal) throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_APP_LOCAL_SERVICE_PATH(forceGlobal);
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportAppLocalEntity(OlapDocsAppLocalEntityType type) throws OlapDocsErrorException {
		// Always asks for the tenant-local path (forceGlobal false), so this entity folder cannot
		// be reached in global form through this method.
		OlapPath path = this.NODE_ROOT_IC3_REPORT_APP_LOCAL_ENTITY_PATH(false, type);
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportData() throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_DATA_PATH();
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportDataShared() throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_DATA_SHARED_PATH();
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	public Node getNodeRootReportDataUsers() throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_DATA_USERS_PATH();
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	/**
	 * Never throws: it returns null both when the user has no folder and after logging any
	 * failure, so callers cannot tell an absent folder from a broken one.
	 */
	@Nullable
	public Node getNodeRootReportDataUser() {
		OlapPrincipal user = this.requestContext.getUser();
		String userName = user.getName();
		// The user's folder is the child of the data-users node named after the user, so a user
		// named u is looked up as data-users/u.
		OlapPathEntry docsUserName = OlapPathEntry.create(userName);
		try {
			Node ic3users = this.getNodeRootReportDataUsers();
			// Checking first means an absent folder gives null without an error log; only real
			// failures are logged below.
			if (!ic3users.hasNode(docsUserName)) {
				return null;
			}
			return ic3users.getNode(docsUserName);
		} catch (OlapDocsErrorException | RepositoryException ex) {
			OlapLoggers.DOC_REPOSITORY.error("[docs] user (" + userName + "/" + docsUserName + ") data directory error", ex);
			return null;
		}
	}

	public Node getNodeRootReportDiscussion() throws OlapDocsErrorException {
		OlapPath path = this.NODE_ROOT_IC3_REPORT_DISCUSSION_PATH();
		try {
			return this.getNode(path);
		} catch (RepositoryException ex) {
			throw new OlapDocsErrorException(ex, OlapDocsErrorCode.REPORT_APP_NODE_NOT_FOUND, path.toErrorPath());
		}
	}

	// =========================================================================
	// CUSTOM API
	// =========================================================================

	public boolean isAncestorOf(OlapPath path1, OlapPath path2) throws RepositoryException {
		return this.session.isAncestorOf(path1, path2);
	}

	public File createTmpFileForUpload(File tmpDirectory, String extension) throws IOException {
		return this.session.createTmpFileForUpload(tmpDirectory, extension);
	}

	/**
	 * Lets callers test for a node without catching the exception that getNode throws when it is
	 * missing.
	 */
	public boolean nodeExists(OlapPath path) throws RepositoryException {
		return this.session.nodeExists(path);
	}

	public Node getNode(OlapPath path) throws RepositoryException {
		return this.session.getNode(path);
	}

	public Node getNodeByIdentifier(OlapPath uuid) throws RepositoryException {
		// A null identifier is reported as PathNotFoundException with an empty message, the same
		// type a missing node would cause, instead of a NullPointerException from deeper code.
		if (uuid == null) {
			throw new PathNotFoundException("");
		}
		// An identifier is resolved exactly like a path through the same session call.
		return this.session.getNode(uuid);
	}

	/**
	 * The result may be null, so callers must handle a path that has no permissions entry.
	 */
	@Nullable
	public OlapDocsPermissions getPermissions(OlapPath absPath) throws RepositoryException {
		return this.session.getPermissions(absPath);
	}

	public void move(OlapPath from, OlapPath to) throws RepositoryException {
		this.session.move(from, to);
	}

	public void copy(OlapPath from, OlapPath to) throws RepositoryException {
		this.session.copy(from, to);
	}

	public void removeItem(OlapPath path) throws RepositoryException {
		this.session.removeItem(path);
	}

	// === DISCUSSION ========

	public void forEachValidDiscussion(OlapPath discussionAbsPath, Consumer<SbiDiscussion> consumer) throws RepositoryException {
		this.session.forEachValidDiscussion(discussionAbsPath, consumer);
	}

	@Nullable
	public Boolean synchronizeDiscussions(List<SbiDiscussionKey> discussions, OlapPath discussionAbsPath, String fromPath, @Nullable String toPath) throws RepositoryException {
		return this.session.synchronizeDiscussions(discussions, discussionAbsPath, fromPath, toPath);
	}

	public List<SbiDiscussion> getDiscussions(List<SbiDiscussionKey> discussionKeys, OlapPath discussionAbsPath) throws RepositoryException {
		return this.session.getDiscussions(discussionKeys, discussionAbsPath);
	}

	public SbiDiscussion createDiscussion(String userName, @Nullable String name, @Nullable String reportPath, @Nullable String schemaName, @Nullable String dimensionality, @Nullable List<SbiSharing> sharings, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
		return this.session.createDiscussion(userName, name, reportPath, schemaName, dimensionality, sharings, discussionAbsPath);
	}

	public SbiDiscussion updateDiscussion(String discussionId, @Nullable String name, @Nullable String reportPath, @Nullable String schemaName, @Nullable String dimensionality, @Nullable List<SbiSharing> sharings, @Nullable Boolean closed, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
		return this.session.updateDiscussion(discussionId, name, reportPath, schemaName, dimensionality, sharings, closed, discussionAbsPath);
	}

	public boolean deleteDiscussion(String discussionId, OlapPath discussionAbsPath) throws RepositoryException {
		return this.session.deleteDiscussion(discussionId, discussionAbsPath);
	}

	/**
	 * Content is required while the title, the reply target, the dimensionality array and the
	 * extra string may each be null.
	 */
	public SbiComment createComment(String userName, String discussionId, @Nullable String replyTo, @Nullable String title, CdHtmlContent content, @Nullable String[] dimensionality, @Nullable String extra, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
		return this.session.createComment(userName, discussionId, replyTo, title, content, dimensionality, extra, discussionAbsPath);
	}

	/**
	 * Here even the content may be null, unlike createComment where it is required.
	 */
	public SbiComment updateComment(String discussionId, String commentId, @Nullable String title, @Nullable CdHtmlContent content, @Nullable String[] dimensionality, @Nullable String extra, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
		return this.session.updateComment(discussionId, commentId, title, content, dimensionality, extra, discussionAbsPath);
	}

	public boolean deleteComment(String discussionId, String commentId, OlapPath discussionAbsPath) throws OlapDocsErrorException, RepositoryException {
		return this.session.deleteComment(discussionId, commentId, discussionAbsPath);
	}

	@Nullable
	public OlapAttachment download(File tmpDirectory, OlapPath path, List<String> entries) throws RepositoryException, IOException {
		return this.session.download(tmpDirectory, path, entries);
	}

	/**
	 * This class never calls commit itself, so changes made through it are persisted only when a
	 * caller invokes this method.
	 */
	public void commit() throws RepositoryException {
		this.session.commit();
	}

	public void forEachNode(Node root, Consumer<Node> consumer) throws RepositoryException {
		this.session.forEachNode(root, consumer);
	}

	/**
	 * The permissions are returned as a single String as produced by the session; this class does
	 * not parse it.
	 */
	public String getAllPermissions() throws RepositoryException {
		return this.session.getAllPermissions();
	}

	/**
	 * Logs with the same identity hash as the constructor so that creation and logout of one
	 * session can be paired in the debug log.
	 */
	public void logout() {
		if (OlapLoggers.DOC_REPOSITORY_SESSION.isDebugEnabled()) {
			OlapLoggers.DOC_REPOSITORY_SESSION.debug("[docs] session logout : " + this.logInfo() + " (" + System.identityHashCode(this.session) + ")");
		}
		this.session.logout();
	}

	public void installWebDashboards(File zip, Predicate<String> filter, boolean backup) throws RepositoryException {
		// Install and restore always target the tenant-local app and backups paths (forceGlobal
		// false), never the global ones.
		OlapPath app = this.NODE_ROOT_IC3_REPORT_APP_PATH(false);
		OlapPath backups = this.NODE_ROOT_IC3_REPORT_APP_BACKUPS_PATH(false);
		// The filter, the zip file and the backup flag are forwarded unchanged, so which zip
		// entries are installed and whether a backup is taken is decided by the session.
		this.session.installWebDashboards(app, backups, zip, filter, backup);
	}

	public void installWebDashboardsFromBackup(String timestamp) throws RepositoryException {
		OlapPath app = this.NODE_ROOT_IC3_REPORT_APP_PATH(false);
		OlapPath backups = this.NODE_ROOT_IC3_REPORT_APP_BACKUPS_PATH(false);
		// The timestamp names the backup folder under the backups root, the same entry
		// getNodeRootReportAppBackup appends before the name.
		this.session.installWebDashboardsFromBackup(app, backups, timestamp);
	}

	public Node<?> setupUserHomeFolder(OlapDocsGizmoEntityType type) {
		OlapDocsActualRepositorySetupHelper setupNodesHelper = this.repository.setupNodesHelper();
		if (setupNodesHelper != null) {
			// Passes this full session to the helper, not the no-save view that the permission
			// lookups receive.
			return setupNodesHelper.setupUserHomeFolder(this, type);
		}
		OlapLoggers.DOC_REPOSITORY.error("[docs] missing setup-nodes-helper");
		return null;
	}

}
