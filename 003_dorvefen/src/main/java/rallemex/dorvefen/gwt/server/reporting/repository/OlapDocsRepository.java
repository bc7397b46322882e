/*
 * Gives the server a single entry point to a docs repository of labels (folders), docs (files),
 * dashboard and reporting apps, and report definitions. Almost every public operation follows one
 * pattern: open a session with createSession, hand the work to the label, doc or web-reporting
 * helper (or a static helper), and call logout in a finally block. Read operations open read-only
 * sessions and usually pass session.asNoSave() to the helper. Write operations open writable
 * sessions. The constructor builds the mime types and helpers before the factory creates the
 * underlying Repository. createSession and shutdownNow coordinate through the shared shutdown flag
 * and a lock on the class object. Version lookups read marker files under app nodes and turn
 * failures into log entries plus null or empty results.
 */
package rallemex.dorvefen.gwt.server.reporting.repository;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.fs.OlapAttachment;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.common.IOlapDefinitionRepository;
import rallemex.dorvefen.gwt.server.reporting.audit.OlapDocsAuditManager;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsError;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorRuntimeException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDocFile;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntity;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntityRepositoryType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsName;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsNameEx;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsAppLocalEntity;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsDocHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsErrorHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsLabelHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsLabelTree;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsLabelTreeNode;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsZipHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.docs.OlapDocsActualRepositorySetupHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmosRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportNode;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationDocsPermsStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationInheritStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxDocsPermsExpression;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.runtime.OlapRuntimeDashboardsVersion;
import rallemex.dorvefen.server.configuration.DorveFenMimeTypesConfiguration;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.NodeIterator;
import rallemex.dorvefen.server.repository.NodeType;
import rallemex.dorvefen.server.repository.PathHelper;
import rallemex.dorvefen.server.repository.PathNotFoundException;
import rallemex.dorvefen.server.repository.Repository;
import rallemex.dorvefen.server.repository.RepositoryException;
import rallemex.dorvefen.server.repository.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must supply the discussion manager, the repository type, the doc URL root and the
 * label and doc node permission rules. They may also override setupNodesHelper and the two version
 * extractors. Instances are used concurrently: none of the public methods keeps per-request state
 * in fields, since every call carries its own request context and session.
 */
public abstract class OlapDocsRepository implements IOlapDefinitionRepository {

    // shared paths

    public static final OlapPathEntry NODE_IC3_REPORT_NAME_MF = OlapPathEntry.create("ic3-reporting");
    /**
     * Single path segments used to build or match repository node paths. Several of them are
     * compared by prefix against child node names, so changing a value changes which nodes the
     * version scans and URL lookups accept.
     */
    public static final OlapPathEntry NODE_IC3_REPORT_NAME = OlapPathEntry.create("ic3-report");
    public static final OlapPathEntry NODE_IC3_REPORT_APP_NAME = OlapPathEntry.create("app");
    public static final OlapPathEntry NODE_IC3_REPORT_PLUGINS_NAME = OlapPathEntry.create("plugins");
    public static final OlapPathEntry NODE_IC3_REPORT_HELP_NAME = OlapPathEntry.create("help");
    public static final OlapPathEntry NODE_IC3_REPORT_DOC_NAME = OlapPathEntry.create("doc");
    public static final OlapPathEntry NODE_IC3_REPORT_APP_BACKUPS_NAME = OlapPathEntry.create("app-backups");
    /**
     * "app-local" itself starts with "app". Any code that tests names by prefix must therefore
     * reject this entry before it accepts NODE_IC3_REPORT_APP_NAME, as
     * getInstalledReportingVersions does.
     */
    public static final OlapPathEntry NODE_IC3_REPORT_APP_LOCAL_NAME = OlapPathEntry.create("app-local");
    public static final OlapPathEntry NODE_IC3_REPORT_GIZMOS_NAME = OlapPathEntry.create("gizmos");
    public static final OlapPathEntry NODE_IC3_REPORT_GIZMOS_APPLICATIONS_NAME_MF = OlapPathEntry.create("applications");
    public static final OlapPathEntry NODE_IC3_REPORT_GIZMOS_DASHBOARDS_NAME_MF = OlapPathEntry.create("dashboards");
    public static final OlapPathEntry NODE_IC3_REPORT_GIZMOS_GADGETS_NAME_MF = OlapPathEntry.create("gadgets");
    public static final OlapPathEntry NODE_IC3_REPORT_APP_LOCAL_SERVICE_NAME_MF = OlapPathEntry.create("entities");
    public static final OlapPathEntry NODE_IC3_REPORT_APP_LOCAL_SERVICE_NAME = OlapPathEntry.create("service");
    public static final OlapPathEntry NODE_IC3_REPORT_APP_LOCAL_LOCALIZATIONS_NAME = OlapPathEntry.create("localizations");
    public static final OlapPathEntry NODE_IC3_REPORT_APP_LOCAL_WIDGET_TEMPLATES_NAME = OlapPathEntry.create("widget-templates");
    public static final OlapPathEntry NODE_IC3_REPORT_APP_LOCAL_THEMES_NAME = OlapPathEntry.create("themes");
    public static final OlapPathEntry NODE_IC3_REPORT_APP_LOCAL_PAGE_COMPONENTS_NAME = OlapPathEntry.create("page-components");
    public static final OlapPathEntry NODE_IC3_REPORT_APP_LOCAL_APPLICATION_NAME_MF = OlapPathEntry.create("applications");
    public static final OlapPathEntry NODE_IC3_REPORT_APP_LOCAL_APPLICATION_NAME = OlapPathEntry.create("application");
    public static final OlapPathEntry NODE_IC3_REPORT_DATA_NAME = OlapPathEntry.create("data");
    public static final OlapPathEntry NODE_IC3_REPORT_DATA_SHARED_NAME = OlapPathEntry.create("shared");
    public static final OlapPathEntry NODE_IC3_REPORT_DATA_USERS_NAME = OlapPathEntry.create("users");
    public static final OlapPathEntry NODE_IC3_REPORT_DISCUSSION_NAME = OlapPathEntry.create("discussion");

    /**
     * Computed once during class initialization. It holds one users path per gizmo entity type,
     * plus the data users path under each of the two PathHelper layouts.
     */
    public static final OlapPath[] NODE_USERS = createNodeUsers();

    // label and doc

    public static final String TYPE_LABEL = "report:Label";
    /**
     * Primary node type names checked with NodeType.isNodeType. getEntity, retrieveEntity and
     * saveOrUpdateEntityPermissions test TYPE_LABEL before TYPE_DOC and ignore nodes that match
     * neither.
     */
    public static final String TYPE_LABEL_INTERNAL = "report:LabelInternal";
    public static final String TYPE_LABEL_DASHBOARD = "report:LabelDashboard";
    public static final String TYPE_DOC = "report:Doc";
    public static final String TYPE_DOC_DASHBOARD = "report:DocDashboard";

    // misc

    public static final String ROLE_EVERYBODY = "<everybody>";

    // fields

    protected final AtomicBoolean shutdown = new AtomicBoolean(false);

    /**
     * Dashboard application info supplied by the caller and exposed unchanged through
     * getDashboardInfo.
     */
    private final OlapDashboardAppInfo info;
    /**
     * Optional; when it is null, or has no listeners, the report-open audit in getReportDefinition
     * and getReportDefinitionNG is skipped entirely.
     */
    @Nullable
    private final OlapDocsAuditManager auditManager;
    /**
     * Built from a configuration that may be null. It is handed to the repository factory and
     * backs the mime type lookups below.
     */
    private final OlapDocsMimeTypes mimeTypes;

    /**
     * Assigned exactly once in the constructor from the factory. If the factory throws,
     * construction fails with an OlapDocsErrorRuntimeException and no instance exists.
     */
    private final Repository repository;
    /**
     * The three helpers receive a reference to this object before repository is assigned, so their
     * constructors run while that field is still unset.
     */
    private final OlapDocsLabelHelper labelHelper;
    private final OlapDocsDocHelper docHelper;
    private final OlapDocsWebReportingHelper webReportingHelper;

    public OlapDocsRepository(OlapDashboardAppInfo info,
                              @Nullable OlapDocsAuditManager auditManager,
                              @Nullable DorveFenMimeTypesConfiguration mimeTypesConfiguration,
                              OlapDocsRepositoryFactory factory) {
        // Order matters: mimeTypes must exist before factory.create receives it, and the helpers
        // are built before the repository so the constructor only reaches the try block with them
        // in place.
        this.info = info;
        this.auditManager = auditManager;
        this.mimeTypes = new OlapDocsMimeTypes(mimeTypesConfiguration);
        OlapLoggers.DOC_REPOSITORY.info("[docs] repository init started ");
        this.labelHelper = new OlapDocsLabelHelper(this);
        this.docHelper = new OlapDocsDocHelper(this);
        this.webReportingHelper = new OlapDocsWebReportingHelper(this);
        try {
            this.repository = factory.create(mimeTypes);
        } catch (RepositoryException ex) {
            // If the factory failure wraps a structured docs error, it is kept as the cause so
            // callers see its code. Otherwise a generic setup message is thrown with the original
            // exception attached.
            OlapDocsError cause = OlapDocsErrorHelper.extractCause(ex);
            if (cause != null) {
                throw new OlapDocsErrorRuntimeException(ex, cause);
            }
            throw new OlapDocsErrorRuntimeException("Docs repository setup error (please consult your system administrator)", ex);
        }
        // Only reached after a successful factory call, so the configuration is logged exactly
        // when init succeeds.
        this.repository.logConfiguration();
        OlapLoggers.DOC_REPOSITORY.info("[docs] repository init done ");
    }

    // --- gizmos

    public OlapDocsGizmosRepository asGizmosRepository(OlapDocsGizmoEntityType type) {
        // Returns a fresh wrapper bound to this repository and the given gizmo type on every call;
        // nothing is cached.
        return new OlapDocsGizmosRepository(this, type);
    }

    /**
     * Only the first call gets past the flag check. The flag is set before the class lock is
     * taken, and createSession checks the flag under that same lock, so sessions requested after
     * this point are refused with CANNOT_CREATE_SESSION.
     */
    public void shutdownNow() {
        if (shutdown.get()) {
            return;
        }
        shutdown.set(true);
        OlapLoggers.GENERAL.info("[docs] shutdown requested");
        // The lock is the class object, so it is shared by every instance in the JVM. A login in
        // createSession cannot run at the same time as repository.shutdown here.
        synchronized (OlapDocsRepository.class) {
            OlapLoggers.GENERAL.info("[docs] repository shutdown started");
            if (this.repository != null) {
                this.repository.shutdown();
            }
        }
        OlapLoggers.GENERAL.info("[docs] bye");
    }

    public OlapDashboardAppInfo getDashboardInfo() { return info; }

    public OlapDocsAuditManager getAuditManager() { return auditManager; }

    public abstract SbiDiscussionManager getDiscussionManager();

    public abstract OlapDocsEntityRepositoryType getType();

    /**
     * Delegates to the repository type; a subclass that returns a web type makes this true.
     */
    public boolean isWebRepository() {
        return getType().isWeb();
    }

    /**
     * Only the FILE_SYSTEM type counts. For that type, getEntities returns an empty list to anyone
     * who is neither an administrator nor a doc administrator.
     */
    public boolean isFileSystemRepository() {
        return getType().equals(OlapDocsEntityRepositoryType.FILE_SYSTEM);
    }

    public OlapDocsMimeTypes getMimeTypes() {
        return mimeTypes;
    }

    /**
     * Implementations return null when the session has no access. Callers such as getEntity and
     * retrieveEntity treat null as not visible and return null rather than throwing.
     */
    @Nullable
    public abstract OlapDocsPermissions getLabelNodePermissions(OlapDocsSessionR session, Node node, @Nullable OlapDocsPermsBypass bypass) throws OlapDocsErrorException;

    /**
     * Same contract as the label variant. The bypass is non-null only for report app URLs, where
     * retrieveEntityByNameUrl passes OlapDocsPermsBypass.READ.
     */
    @Nullable
    public abstract OlapDocsPermissions getDocNodePermissions(OlapDocsSessionR session, Node node, @Nullable OlapDocsPermsBypass bypass) throws OlapDocsErrorException;

    // --- url helpers

    public static boolean isNameUrl(String url) { return url != null && !url.startsWith("/id/"); }

    /**
     * For any non-null URL, exactly one of isNameUrl and isIdUrl is true, and null satisfies
     * neither. Only the leading "/id/" counts: "/id/abc" is an id URL, while "id/abc" is a name
     * URL.
     */
    public static boolean isIdUrl(String url) { return url != null && url.startsWith("/id/"); }

    /**
     * Base path that the name and id URLs below are appended to.
     */
    public abstract OlapPath getDocUrl();

    /**
     * The doc path is made relative to the session's node root, then appended to getDocUrl. For
     * example, a root of /r and a doc at /r/a/b.txt give getDocUrl() + a/b.txt. Runtime failures
     * from path handling are rethrown as OlapDocsErrorException.
     */
    public String setupDocNameUrl(OlapDocsSessionR session, Node doc) throws OlapDocsErrorException {
        try {
            // doc name url : relative to the session root
            OlapPath rootPath = session.getNodeRoot(false).getPath();
            OlapPath docPath = doc.getPath();
            OlapPath path = docPath.relativeTo(rootPath);
            return getDocUrl().append(path).toURL();
        } catch (RuntimeException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Same computation as setupDocNameUrl, but returns the OlapPath instead of converting it to a
     * URL string.
     */
    public OlapPath setupDocNameUrlX(OlapDocsSessionR session, Node doc) throws OlapDocsErrorException {
        try {
            OlapPath rootPath = session.getNodeRoot(false).getPath();
            OlapPath docPath = doc.getPath();
            OlapPath path = docPath.relativeTo(rootPath);
            return getDocUrl().append(path);
        } catch (RuntimeException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Builds getDocUrl() + "id" + the node identifier. The result does not depend on where the doc
     * sits in the tree, so it stays valid when the doc moves.
     */
    public String setupDocIdUrl(Node doc) throws OlapDocsErrorException {
        try {
            String url = getDocUrl()
                    .append(OlapPathEntry.create("id"))
                    .append(doc.getIdentifier())
                    .toURL();
            return url;
        } catch (RuntimeException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    // --- mime types

    public String getMimeTypeByExtension(String filename) {
        // The three mime type methods delegate to the OlapDocsMimeTypes instance built in the
        // constructor.
        return mimeTypes.getMimeTypeByExtension(filename);
    }

    public boolean isTextualMimeType(String mimeType) {
        return mimeTypes.isTextual(mimeType);
    }

    public boolean isEditableMimeType(String mimeType) {
        return mimeTypes.isEditable(mimeType);
    }

    // --- misc

    public OlapDocsSession createSession(IOlapDocsRequestContext requestContext, boolean readOnly) throws OlapDocsErrorException {
        // Every public operation goes through here. Callers own the returned session and must call
        // logout, which all methods in this class do in a finally block. OlapDocsErrorException
        // thrown inside the try propagates unchanged; only RepositoryException is remapped.
        try {
            Session session;

            // The checks and the login run under the class lock shared with shutdownNow. A session
            // can therefore not be opened while repository shutdown is in progress, nor after the
            // flag is set.
            synchronized (OlapDocsRepository.class) {
                // check
                if (repository == null) {
                    // Both refusals use CANNOT_CREATE_SESSION, so callers see the same code
                    // whether the repository was never set up or has been shut down.
                    OlapLoggers.DOC_REPOSITORY.info("[docs] repository : create-session (missing repository)");
                    throw new OlapDocsErrorException(OlapDocsErrorCode.CANNOT_CREATE_SESSION, "Docs repository not setup (retry later)");
                }
                if (shutdown.get()) {
                    OlapLoggers.DOC_REPOSITORY.info("[docs] repository : create-session (shutdown)");
                    throw new OlapDocsErrorException(OlapDocsErrorCode.CANNOT_CREATE_SESSION, "Docs repository shutdown");
                }
                // create session
                OlapPrincipal user = requestContext.getUser();
                String userName = user.getName();
                String roleName = user.getRoleNameForDocs();
                OlapRoleFlatDocsProfile profile = requestContext.getUserDocsPermissions();
                // The login identity is the principal's name and its docs role name, together with
                // the flat docs profile taken from the request. The readOnly flag decides whether
                // the session can be committed.
                session = repository.login(userName, roleName, readOnly, profile);
            }

            // The PathHelper is built outside the lock. Its layout flag comes from
            // requestContext.isMF(), which decides which set of root paths the session resolves
            // against.
            PathHelper helper = new PathHelper(repository.root(), requestContext.isMF());
            return new OlapDocsSession(requestContext, this, helper, session);
        } catch (RepositoryException ex) {
            // Login failures keep the repository message but are reported with the
            // CANNOT_CREATE_SESSION code.
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.CANNOT_CREATE_SESSION, ex.getMessage());
        }
    }

    /**
     * Default is no setup helper; subclasses may return one.
     */
    @Nullable
    protected OlapDocsActualRepositorySetupHelper setupNodesHelper() {
        return null;
    }

    // ---

    /**
     * retrieve all permissions.
     *
     * @param requestContext request user context
     */
    public String getAllPermissions(IOlapDocsRequestContext requestContext) throws OlapDocsErrorException {
        // Uses a read-only session; repository errors become OlapDocsErrorException and the
        // session is logged out on every path.
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return session.getAllPermissions();
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        } finally {
            session.logout();
        }
    }

    public void saveOrUpdateEntityPermissions(IOlapDocsRequestContext requestContext,
                                              OlapPath absPath,
                                              @Nullable MdxDocsPermsExpression perms) throws OlapDocsErrorException {
        // Permissions are checked through the no-save view, but the update and commit go through
        // the writable session. Only WRITE permission leads to updatePermissions and commit. READ
        // or null permission, or a node that is neither a label nor a doc, returns without
        // touching the node.
        OlapDocsSession session = createSession(requestContext, false);
        try {
            Node node = session.getNode(absPath);
            NodeType type = node.getPrimaryNodeType();
            OlapDocsSessionR sessionR = session.asNoSave();
            if (type.isNodeType(OlapDocsRepository.TYPE_LABEL)) {
                // The static helper is used here, not this class's abstract
                // getLabelNodePermissions, and no bypass is given.
                OlapDocsPermissions nodePermissions = OlapDocsLabelHelper.getLabelNodePermissions(sessionR, node, null);
                if (nodePermissions == OlapDocsPermissions.WRITE) {
                    updatePermissions(node, perms);
                    session.commit();
                }
            } else if (type.isNodeType(OlapDocsRepository.TYPE_DOC)) {
                OlapDocsPermissions nodePermissions = OlapDocsDocHelper.getDocNodePermissions(sessionR, node, null);
                if (nodePermissions == OlapDocsPermissions.WRITE) {
                    updatePermissions(node, perms);
                    session.commit();
                }
            }
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        } finally {
            session.logout();
        }
    }

    /**
     * Converts the parsed permissions expression into repository terms. A null expression passes
     * null for both the inherit flag and the sharings.
     */
    private void updatePermissions(Node node, @Nullable MdxDocsPermsExpression perms) throws RepositoryException {
        MdxAuthorizationInheritStatement inherit = perms != null ? perms.isInherit() : null;
        // Tri-state flag: null when no inherit statement is present, otherwise true or false
        // depending on isPlus.
        Boolean applyInheritedPermissions = inherit != null ? inherit.isPlus() : null;
        List<MdxAuthorizationDocsPermsStatement> statements = perms != null ? perms.getStatements() : null;
        List<OlapDocsSharing> sharings = null;
        // An empty statement list leaves sharings null, so "no statements" and "absent expression"
        // reach updatePermissionsX identically. For example, statements (roleA, write) and (roleB,
        // read) become [roleA WRITE, roleB READ].
        if (statements != null && !statements.isEmpty()) {
            sharings = new ArrayList<>();
            for (MdxAuthorizationDocsPermsStatement statement : statements) {
                sharings.add(new OlapDocsSharing(statement.getRoleName(), statement.isWrite() ? OlapDocsPermissions.WRITE : OlapDocsPermissions.READ));
            }
        }
        node.updatePermissionsX(applyInheritedPermissions, sharings);
    }

    /**
     * Installed dorveFen dashboards versions.
     *
     * @param requestContext request user context
     * @return the (possibly empty) list of application versions
     */
    public List<OlapDocsDashboardsVersion> getInstalledDashboardsVersions(IOlapDocsRequestContext requestContext) {
        // Collects the active dashboards version first and then one per backup. A failure in
        // either part, or in a single backup, is logged and skipped, so the result may be partial.
        // Only a session failure returns an empty list.
        List<OlapDocsDashboardsVersion> versions = new ArrayList<>();
        try {
            OlapDocsSession session = createSession(requestContext, true);
            try {
                // active
                try {
                    // The active app lives at the reportApp root, under its "app" child.
                    Node appC = session.getNodeRootReportApp(false);
                    Node app = appC.getNode(OlapDocsRepository.NODE_IC3_REPORT_APP_NAME);
                    getInstalledDashboardsVersion(versions, session, app, true, null);
                } catch (OlapDocsErrorException ex) {
                    OlapLoggers.DOC_REPOSITORY.warn("[docs] version error", ex);
                }
                // backups
                try {
                    // Each child of the backups node is one backup. Its app sits two levels down
                    // at child/app/app, and the child's own name is recorded as the backup
                    // timestamp.
                    Node backups = session.getNodeRootReportAppBackups(false);
                    // try-with-resources closes the iterator. An IOException from closing is
                    // caught below and logged, and the versions gathered so far are still
                    // returned.
                    try (NodeIterator children = backups.getNodes()) {
                        while (children.hasNext()) {
                            Node child = children.nextNode();
                            try {
                                Node appC = child.getNode(OlapDocsRepository.NODE_IC3_REPORT_APP_NAME);
                                Node app = appC.getNode(OlapDocsRepository.NODE_IC3_REPORT_APP_NAME);

                                getInstalledDashboardsVersion(versions, session, app, false, child.getName().getName());
                            } catch (OlapDocsErrorException | RepositoryException ex) {
                                OlapLoggers.DOC_REPOSITORY.warn("[docs] version error", ex);
                            }
                        }
                    }
                } catch (IOException ex) {
                    OlapLoggers.DOC_REPOSITORY.warn("[docs] version error", ex);
                }
                // Returned inside the inner try so the finally block logs out before the list
                // leaves the method.
                return versions;
            } finally {
                session.logout();
            }
        } catch (OlapDocsErrorException | RepositoryException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the dashboards app. versions", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Appends only non-null versions, so apps without a readable version are left out of the list.
     */
    private void getInstalledDashboardsVersion(List<OlapDocsDashboardsVersion> versions,
                                               OlapDocsSession session,
                                               Node app,
                                               boolean active,
                                               @Nullable String timestamp) throws OlapDocsErrorException {
        OlapDocsDashboardsVersion version = extractDashboardsVersion(session, app, active, timestamp);
        if (version != null) {
            versions.add(version);
        }
    }

    /**
     * Reads the app's index.html node as a web doc and asks the web-reporting helper to derive the
     * version from it. A null version, or any repository or docs error, yields null. The path is
     * computed before the try so the error log can name the app.
     */
    protected OlapDocsDashboardsVersion extractDashboardsVersion(OlapDocsSession session,
                                                                 Node appNode,
                                                                 boolean active,
                                                                 @Nullable String timestamp) {
        String path = appNode.getPath().toSimplePath();
        try {
            Node vNode = appNode.getNode(OlapPathEntry.create("index.html"));
            OlapDocsDoc doc = new OlapDocsDoc(OlapDocsEntityRepositoryType.WEB_DOCS);
            vNode.unmarshallDoc(doc, true);
            OlapRuntimeDashboardsVersion version = this.webReportingHelper.getDashboardVersion(doc);
            if (version == null) {
                return null;
            }
            return new OlapDocsDashboardsVersion(version, active, path, timestamp);
        } catch (OlapDocsErrorException | RepositoryException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the reporting app. version of [" + path + "]", ex);
            return null;
        }
    }

    /**
     * Installed dorveFen dashboards app. info (shared and users report paths).
     *
     * @param requestContext request user context
     * @return the application info (null if any error)
     */
    public OlapDocsDashboardsInfo getDashboardsInfo(IOlapDocsRequestContext requestContext) {
        // assertReportingMF may throw OlapDocsErrorException; that, like a session failure, is
        // logged and turned into null. The paths come from the session so they match the caller's
        // layout.
        try {
            OlapDocsSession session = createSession(requestContext, true);
            try {
                session.assertReportingMF();
                String sharedReports = session.NODE_ROOT_IC3_REPORT_DATA_SHARED_PATH().toSimplePath();
                String userReports = session.NODE_ROOT_IC3_REPORT_DATA_USERS_PATH().toSimplePath();
                return new OlapDocsDashboardsInfo(sharedReports, userReports);
            } finally {
                session.logout();
            }
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the dashboards app. info", ex);
            return null;
        }
    }

    /**
     * Scans the report root's children. Names starting with "app-local" are skipped first because
     * they also start with "app". Of the rest, only names starting with "app" that the caller can
     * read (permissions non-null, no bypass) are examined. For example, "app", "app-2" and
     * "app-local" lead to versions for the first two only.
     */
    public List<OlapDocsReportingVersion> getInstalledReportingVersions(IOlapDocsRequestContext requestContext) {
        List<OlapDocsReportingVersion> versions = new ArrayList<>();
        try {
            OlapDocsSession session = createSession(requestContext, true);
            try {
                Node reportNode = session.getNodeRootReport(false);
                try (NodeIterator children = reportNode.getNodes()) {
                    while (children.hasNext()) {
                        Node child = children.nextNode();
                        OlapPathEntry name = child.getName();
                        if (name.startsWith(NODE_IC3_REPORT_APP_LOCAL_NAME)) {
                            continue;
                        }
                        if (!name.startsWith(NODE_IC3_REPORT_APP_NAME)) {
                            continue;
                        }
                        OlapDocsPermissions perms = OlapDocsDocHelper.getDocNodePermissions(session.asNoSave(), child, null);
                        if (perms == null) {
                            continue;
                        }
                        OlapDocsReportingVersion version = extractReportingVersion(session, child);
                        if (version != null) {
                            versions.add(version);
                        }
                    }
                } catch (IOException ex) {
                    OlapLoggers.GENERAL.warn("version error", ex);
                }

                return versions;
            } finally {
                session.logout();
            }
        } catch (OlapDocsErrorException | RepositoryException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the reporting app. versions", ex);
            return Collections.emptyList();
        }
    }

    @Nullable
    public OlapDocsDashboardsVersion getInstalledDashboardsVersion(IOlapDocsRequestContext requestContext) {
        try {
            OlapDocsSession session = createSession(requestContext, true);
            try {
                session.assertReportingMF();
                Node appC = session.getNodeRootReportApp(false);
                Node app = appC.getNode(OlapDocsRepository.NODE_IC3_REPORT_APP_NAME);
                return extractDashboardsVersion(session, app, true, null);
            } finally {
                session.logout();
            }
        } catch (OlapDocsErrorException | RepositoryException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the dashboards app. version", ex);
            return null;
        }
    }

    @Nullable
    public OlapDocsReportingVersion getInstalledReportingVersion(IOlapDocsRequestContext requestContext) {
        // Looks only at the child named exactly "app". A caller without read permission on it gets
        // null rather than an error.
        try {
            OlapDocsSession session = createSession(requestContext, true);
            try {
                Node reportNode = session.getNodeRootReport(false);
                Node appNode = reportNode.getNode(NODE_IC3_REPORT_APP_NAME);
                OlapDocsPermissions perms = OlapDocsDocHelper.getDocNodePermissions(session.asNoSave(), appNode, null);
                if (perms == null) {
                    return null;
                }
                return extractReportingVersion(session, appNode);
            } finally {
                session.logout();
            }
        } catch (OlapDocsErrorException | RepositoryException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the reporting app. version", ex);
            return null;
        }
    }

    /**
     * The version comes from the first line of ic3version.html that starts with the marker "dorveFen
     * Web Reporting :". The rest of the line is trimmed, so "dorveFen Web Reporting : 6.2 " gives
     * "6.2". A missing or blank value returns null.
     */
    protected OlapDocsReportingVersion extractReportingVersion(OlapDocsSession session,
                                                               Node appNode) {
        String path = appNode.getPath().toSimplePath();
        try {
            Node vNode = appNode.getNode(OlapPathEntry.create("ic3version.html"));
            OlapDocsDoc doc = new OlapDocsDoc(OlapDocsEntityRepositoryType.WEB_DOCS);
            vNode.unmarshallDoc(doc, true);
            OlapDocsDocFile file = doc.getDocFile();
            String version = null;
            List<String> lines = file.getContentAsLines();
            for (String line : lines) {
                if (line.startsWith("dorveFen Web Reporting :")) {
                    version = line.substring("dorveFen Web Reporting :".length());
                    break;
                }
            }
            if (version != null) {
                version = version.trim();
            }
            if (!CdStringUtils.isNotEmpty(version)) {
                return null;
            }
            // Only the node named exactly "app" is active; for example, "app-2" is reported as
            // inactive. Only the active version carries the shared and users report paths, which
            // come from the current session; inactive versions keep both as null.
            boolean active = appNode.getName().equals(NODE_IC3_REPORT_APP_NAME);
            String sharedReports = null;
            String userReports = null;
            if (active) {
                sharedReports = session.NODE_ROOT_IC3_REPORT_DATA_SHARED_PATH().toSimplePath();
                userReports = session.NODE_ROOT_IC3_REPORT_DATA_USERS_PATH().toSimplePath();
            }
            return new OlapDocsReportingVersion(version, active, path, sharedReports, userReports);
        } catch (OlapDocsErrorException | RepositoryException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the reporting app. version of [" + path + "]", ex);
            return null;
        }
    }

    // --- entities

    /**
     * retrieves the entities (folder or file) which parent label has absPath.
     *
     * @param requestContext request user context
     * @param absPath        the path of the parent folder of the entities
     * @return the children of the considered folder (sub-folders, files)
     */
    public List<OlapDocsEntity> getEntities(IOlapDocsRequestContext requestContext, OlapPath absPath) throws OlapDocsErrorException {
        List<OlapDocsEntity> entities = new ArrayList<>();
        // On a file-system repository, only administrators and doc administrators see entities.
        // Anyone else gets an empty list without a session being opened.
        if (isFileSystemRepository() && !requestContext.isAdministrator() && !requestContext.isDocAdministrator()) {
            return entities;
        }
        // --- labels
        List<OlapDocsLabelTreeNode> labels = getAllLabels(requestContext, absPath).getRoots();
        // Only the top-level labels of the tree under absPath are added, so the result holds
        // direct sub-folders and not deeper ones.
        for (OlapDocsLabelTreeNode label : labels) {
            entities.add(label.getLabel());
        }
        // Labels are sorted by caption before docs are appended. Folders therefore always precede
        // files, and each group is alphabetical on its own.
        entities.sort(Comparator.comparing(OlapDocsEntity::getCaption));
        // --- docs
        OlapDocsLabelPath labelPath;
        // An empty path means the root, which getDocs receives as a null label path.
        if (!absPath.isEmpty()) {
            labelPath = new OlapDocsLabelPath(absPath);
        } else {
            labelPath = null;
        }
        // getAllLabels and getDocs each open and close their own read-only session, so one call
        // here uses two separate sessions.
        List<OlapDocsDoc> docs = getDocs(requestContext, labelPath);
        docs.sort(Comparator.comparing(OlapDocsEntity::getCaption));
        entities.addAll(docs);
        return entities;
    }

    /**
     * retrieves the entity (folder or file) described by absolutePath.
     *
     * @param requestContext request user context
     * @param absPath        the path of the entity
     * @param withFileData   true if file content to be sent
     * @return the entity, null if not found or not readable
     */
    @Nullable
    public OlapDocsEntity getEntity(IOlapDocsRequestContext requestContext,
                                    OlapPath absPath,
                                    boolean withFileData) throws OlapDocsErrorException {
        // Returns null for a missing path, a node the caller cannot read, or a node that is
        // neither a label nor a doc. Only other repository failures become exceptions.
        OlapDocsSession session = createSession(requestContext, true);
        try {
            // The inner try maps exceptions while the outer finally guarantees logout, even when
            // the mapping itself throws.
            try {
                Node node = session.getNode(absPath);
                NodeType type = node.getPrimaryNodeType();
                OlapDocsSessionR sessionR = session.asNoSave();
                if (type.isNodeType(OlapDocsRepository.TYPE_LABEL)) {
                    OlapDocsPermissions nodePermissions = OlapDocsLabelHelper.getLabelNodePermissions(sessionR, node, null);
                    if (nodePermissions != null) {
                        OlapDocsLabel label = unmarshallLabel(sessionR, node, nodePermissions);
                        // The discussion root label is flagged so clients can treat it specially.
                        // The comparison is against the session's own discussion path, so it
                        // follows the caller's layout.
                        if (session.NODE_ROOT_IC3_REPORT_DISCUSSION_PATH().equals(absPath)) {
                            label.setDiscussions(true);
                        }
                        return label;
                    }
                    return null;
                }
                if (type.isNodeType(OlapDocsRepository.TYPE_DOC)) {
                    OlapDocsPermissions nodePermissions = OlapDocsDocHelper.getDocNodePermissions(sessionR, node, null);
                    if (nodePermissions != null) {
                        // The parent node is passed so the doc can be unmarshalled with its folder
                        // context; withFileData controls whether content is loaded.
                        Node parentNode = node.getParentX();
                        return unmarshallDoc(sessionR, parentNode, node, nodePermissions, null, withFileData);
                    }
                }
                return null;
            } catch (PathNotFoundException ex) {
                return null;
            } catch (RepositoryException ex) {
                throw new OlapDocsErrorException(ex);
            }
        } finally {
            session.logout();
        }
    }

    // --- labels

    public OlapDocsLabelTree getAllLabels(IOlapDocsRequestContext requestContext,
                                          OlapPath absPath) throws OlapDocsErrorException {
        // The label tree helpers only read, so they receive the no-save view of a read-only
        // session.
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return labelHelper.getAllLabels(session.asNoSave(), absPath);
        } finally {
            session.logout();
        }
    }

    /**
     * Same read-only pattern as getAllLabels, but for the whole label tree rather than the part
     * under a path.
     */
    public OlapDocsLabelTree getAllLabelTree__(IOlapDocsRequestContext requestContext) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return labelHelper.getAllLabelTree__(session.asNoSave());
        } finally {
            session.logout();
        }
    }

    public void addLabel(IOlapDocsRequestContext requestContext, OlapPath path, String name) throws OlapDocsErrorException {
        // Write operations on labels open a writable session and pass it directly. Whether a
        // change is persisted is decided inside the helper.
        OlapDocsSession session = createSession(requestContext, false);
        try {
            labelHelper.addLabel(session, path, name);
        } finally {
            session.logout();
        }
    }

    public void insertLabel(IOlapDocsRequestContext requestContext,
                            @Nullable OlapDocsLabelPath parentLabelPath,
                            OlapDocsLabel label) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            labelHelper.insertLabel(session, parentLabelPath, label);
        } finally {
            session.logout();
        }
    }

    /**
     * Uses the caller's session: no session is opened or logged out here, so the caller keeps
     * responsibility for commit and logout.
     */
    public Node insertLabel(OlapDocsSessionR session,
                            @Nullable OlapDocsLabelPath parentLabelPath,
                            OlapDocsLabel label) throws OlapDocsErrorException {
        return labelHelper.insertLabel(session, parentLabelPath, label);
    }

    public void updateLabel(IOlapDocsRequestContext requestContext,
                            @Nullable OlapDocsLabelPath labelPath,
                            OlapDocsLabel label) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            labelHelper.updateLabel(session, labelPath, label);
        } finally {
            session.logout();
        }
    }

    public boolean renameEntity(IOlapDocsRequestContext requestContext,
                                OlapPath absPath,
                                String nameFrom,
                                String nameTo) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // The static label helpers for rename, move and delete receive the writable session
            // itself, not the no-save view.
            return OlapDocsLabelHelper.renameEntity(session, absPath, nameFrom, nameTo);
        } finally {
            session.logout();
        }
    }

    @Nullable
    public OlapPath moveEntities(IOlapDocsRequestContext requestContext,
                                 OlapPath absPath,
                                 List<String> names,
                                 OlapPath absPathTO) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // Returns the helper's resulting path, which may be null.
            return OlapDocsLabelHelper.moveEntities(session, absPath, names, absPathTO);
        } finally {
            session.logout();
        }
    }

    public void moveLabel(IOlapDocsRequestContext requestContext,
                          @Nullable OlapDocsLabelPath from,
                          @Nullable OlapDocsLabelPath to) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            OlapDocsLabelHelper.moveLabel(session, from, to);
        } finally {
            session.logout();
        }
    }

    public boolean deleteEntities(IOlapDocsRequestContext requestContext,
                                  OlapPath absPath,
                                  List<String> names) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            return OlapDocsLabelHelper.deleteEntities(session, absPath, names);
        } finally {
            session.logout();
        }
    }

    public void deleteLabel(IOlapDocsRequestContext requestContext, @Nullable OlapDocsLabelPath labelPath) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            OlapDocsLabelHelper.deleteLabel(session, labelPath);
        } finally {
            session.logout();
        }
    }

    // --- sharings

    public List<OlapDocsLabel> getInheritedLabelSharings(IOlapDocsRequestContext requestContext,
                                                         @Nullable OlapDocsLabelPath labelPath) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            // Reads inherited sharings through the no-save view of a read-only session.
            return labelHelper.getInheritedLabelSharings(session.asNoSave(), labelPath);
        } finally {
            session.logout();
        }
    }

    public void updateLabelSharings(IOlapDocsRequestContext requestContext,
                                    @Nullable OlapDocsLabelPath labelPath,
                                    List<OlapDocsSharing> sharings) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            OlapDocsLabelHelper.updateLabelSharings(session, labelPath, sharings);
        } finally {
            session.logout();
        }
    }

    // --- misc

    public OlapDocsLabel getOrCreateLabel(IOlapDocsRequestContext requestContext,
                                          @Nullable OlapPath anchorLabelUuid,
                                          OlapPath labelPathAsZipPath) throws OlapDocsErrorException {
        // Needs a writable session because the label chain may be created when it does not exist
        // yet.
        OlapDocsSession session = createSession(requestContext, false);
        try {
            return labelHelper.getOrCreateLabel(session, anchorLabelUuid, labelPathAsZipPath);
        } finally {
            session.logout();
        }
    }

    /**
     * Session-owning variant for callers that already hold a session, such as an import that must
     * create labels and docs in one session.
     */
    public OlapDocsLabel getOrCreateLabel(OlapDocsSessionR session,
                                          @Nullable OlapPath anchorLabelUuid,
                                          OlapPath labelPathAsZipPath) throws OlapDocsErrorException {
        return labelHelper.getOrCreateLabel(session, anchorLabelUuid, labelPathAsZipPath);
    }

    public OlapDocsLabel unmarshallLabel(OlapDocsSessionR session,
                                         Node node,
                                         @Nullable OlapDocsPermissions nodePermissions) throws OlapDocsErrorException {
        // Thin delegate; the permissions may be null and are passed through as given.
        return labelHelper.unmarshallLabel(session, node, nodePermissions);
    }

    // --- docs

    public void importDoc(IOlapDocsRequestContext requestContext,
                          boolean overwrite,
                          OlapPath labelUuid,
                          OlapDocsDoc doc,
                          File uploadedFile) throws OlapDocsErrorException {
        // Opens the uploaded file and streams it into the stream-based importDoc. closeQuietly
        // copes with a null stream when the FileInputStream constructor itself throws. I/O
        // failures are reported as DOC_UPLOAD_IO_ERROR with the doc caption; docs errors from the
        // import propagate unchanged.
        FileInputStream in = null;
        try {
            in = new FileInputStream(uploadedFile);
            importDoc(requestContext, overwrite, labelUuid, doc, in);
        } catch (IOException ex) {
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOC_UPLOAD_IO_ERROR, doc.getDocCaption(), ex.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public Node importDoc(IOlapDocsRequestContext requestContext,
                          boolean overwrite,
                          OlapPath labelUuid,
                          OlapDocsDoc doc,
                          InputStream uploadedFile) throws OlapDocsErrorException {
        // Passes null as the helper's second argument in both importDoc overloads; the label is
        // identified by labelUuid.
        OlapDocsSession session = createSession(requestContext, false);
        try {
            return docHelper.importDoc(session, null, overwrite, labelUuid, doc, uploadedFile);
        } finally {
            session.logout();
        }
    }

    public Node importDoc(OlapDocsSessionR session,
                          boolean overwrite,
                          OlapPath labelUuid,
                          OlapDocsDoc doc,
                          InputStream uploadedFile) throws OlapDocsErrorException {
        // Same import as above but inside a session supplied and closed by the caller.
        return docHelper.importDoc(session, null, overwrite, labelUuid, doc, uploadedFile);
    }

    public void updateDoc(IOlapDocsRequestContext requestContext,
                          @Nullable OlapDocsLabelPath labelPath,
                          OlapDocsDoc doc) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // Doc writes open a writable session and leave persistence to the doc helper.
            docHelper.updateDoc(session, labelPath, doc);
        } finally {
            session.logout();
        }
    }

    public void updateFileContent(IOlapDocsRequestContext requestContext,
                                  OlapPath path,
                                  String content) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            docHelper.updateFileContent(session, path, content);
        } finally {
            session.logout();
        }
    }

    public String updateDocFile(IOlapDocsRequestContext requestContext,
                                @Nullable OlapDocsLabelPath labelPath,
                                String docName,
                                OlapPath uuid,
                                String content) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            return docHelper.updateDocFile(session, labelPath, docName, uuid, content);
        } finally {
            session.logout();
        }
    }

    public void moveDoc(IOlapDocsRequestContext requestContext,
                        @Nullable OlapDocsLabelPath docLabelPath,
                        String docName,
                        OlapPath uuid,
                        @Nullable OlapDocsLabelPath to) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            docHelper.moveDoc(session, docLabelPath, docName, uuid, to);
        } finally {
            session.logout();
        }
    }

    public void deleteDoc(IOlapDocsRequestContext requestContext,
                          @Nullable OlapDocsLabelPath labelPath,
                          String docName,
                          OlapPath uuid) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            docHelper.deleteDoc(session, labelPath, docName, uuid);
        } finally {
            session.logout();
        }
    }

    public List<OlapDocsDoc> getDocs(IOlapDocsRequestContext requestContext,
                                     @Nullable OlapDocsLabelPath labelPath) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            // Reads docs through the no-save view; a null label path is passed through to the
            // helper.
            return docHelper.getDocs(session.asNoSave(), labelPath);
        } finally {
            session.logout();
        }
    }

    public OlapDocsDoc unmarshallDoc(OlapDocsSessionR session,
                                     Node node,
                                     @Nullable OlapDocsPermissions nodePermissions,
                                     @Nullable OlapDocsLabelPath labelPath,
                                     boolean withFileData) throws OlapDocsErrorException {
        // Convenience overload that passes no parent node.
        return unmarshallDoc(session, null, node, nodePermissions, labelPath, withFileData);
    }

    public OlapDocsDoc unmarshallDoc(OlapDocsSessionR session,
                                     @Nullable Node parentNode,
                                     Node node,
                                     @Nullable OlapDocsPermissions nodePermissions,
                                     @Nullable OlapDocsLabelPath labelPath,
                                     boolean withFileData) throws OlapDocsErrorException {
        return docHelper.unmarshallDoc(session, parentNode, node, nodePermissions, labelPath, withFileData);
    }

    @Nullable
    public OlapDocsEntity retrieveEntityByUrl(IOlapDocsRequestContext requestContext, String url) throws OlapDocsErrorException {
        // Opens a read-only session only to resolve the URL, then logs it out. The entity returned
        // has already been unmarshalled, including file data.
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return retrieveEntityByUrl(session.asNoSave(), url);
        } finally {
            session.logout();
        }
    }

    @Nullable
    public OlapDocsEntity retrieveEntityByUrl(OlapDocsSessionR session, String url) throws OlapDocsErrorException {
        // Null and empty URLs return null before any lookup. Any other URL is either a name URL or
        // an id URL.
        if (url == null || url.isEmpty()) {
            return null;
        }
        if (isNameUrl(url)) {
            return retrieveEntityByNameUrl(session, url);
        }
        if (isIdUrl(url)) {
            return retrieveEntityByIdUrl(session, url);
        }
        return null;
    }

    @Nullable
    private OlapDocsEntity retrieveEntityByNameUrl(OlapDocsSessionR session, String url) throws OlapDocsErrorException {
        // Classifies the URL by its prefix, with or without a leading slash, for the two report
        // app layouts. "ic3-report/..." URLs are not rewritten; "ic3-reporting/..." URLs may be
        // mapped onto their storage location below.
        boolean isVizReportAppOrAppLocal = url.startsWith("/ic3-report/app-local") ||
                                           url.startsWith("ic3-report/app-local") ||
                                           url.startsWith("/ic3-report/app") ||
                                           url.startsWith("ic3-report/app");
        // This is also true for app-local URLs, because "/ic3-reporting/app-local" starts with
        // "/ic3-reporting/app". That is why the rewrite below requires that
        // isDashboardReportAppLocal is false.
        boolean isDashboardReportApp = url.startsWith("/ic3-reporting/app") ||
                                       url.startsWith("ic3-reporting/app") ||
                                       url.startsWith("/ic3-reporting/plugins") ||
                                       url.startsWith("ic3-reporting/plugins") ||
                                       url.startsWith("/ic3-reporting/doc") ||
                                       url.startsWith("ic3-reporting/doc") ||
                                       url.startsWith("/ic3-reporting/help") ||
                                       url.startsWith("ic3-reporting/help");
        boolean isDashboardReportAppLocal = url.startsWith("/ic3-reporting/app-local") ||
                                            url.startsWith("ic3-reporting/app-local");
        boolean isDashboardReportAppOrAppLocal = isDashboardReportApp || isDashboardReportAppLocal;

        // Rewrites the URL to where the entries are stored under the app node. For example,
        // "/ic3-reporting/app/index.html" becomes "/ic3-reporting/app/app/index.html", and
        // "/ic3-reporting/plugins/x.js" becomes "/ic3-reporting/app/plugins/x.js". URLs already
        // under app/app are left alone. String.replace rewrites every occurrence of the matched
        // text, not only the leading one.
        if (isDashboardReportApp && (!isDashboardReportAppLocal)) {
            if (url.startsWith("/ic3-reporting/app") || url.startsWith("ic3-reporting/app")) {
                if (!(url.startsWith("/ic3-reporting/app/app") || url.startsWith("ic3-reporting/app/app"))) {
                    // the app entries are located under [ic3-reporting/app/app]
                    url = url.replace("ic3-reporting/app", "ic3-reporting/app/app");
                }
            } else if (url.startsWith("/ic3-reporting/plugins") || url.startsWith("ic3-reporting/plugins")) {
                url = url.replace("ic3-reporting/plugins", "ic3-reporting/app/plugins");
            } else if (url.startsWith("/ic3-reporting/doc") || url.startsWith("ic3-reporting/doc")) {
                url = url.replace("ic3-reporting/doc", "ic3-reporting/app/doc");
            } else if (url.startsWith("/ic3-reporting/help") || url.startsWith("ic3-reporting/help")) {
                url = url.replace("ic3-reporting/help", "ic3-reporting/app/help");
            }
        }
        boolean isReportAppOrAppLocal = isDashboardReportAppOrAppLocal || isVizReportAppOrAppLocal;
        // The relative URL path is resolved against the session root, the same root that
        // setupDocNameUrl makes paths relative to.
        OlapPath rootPath = session.NODE_ROOT_PATH(false);
        OlapPath relPath = OlapPath.createFromUrl(url);

        OlapPath path = rootPath.append(relPath);
        // URLs under either app layout are read with the READ bypass given to the permission
        // helpers; all other URLs use the normal permission rules.
        OlapDocsPermsBypass bypass = isReportAppOrAppLocal ? OlapDocsPermsBypass.READ : null;
        OlapDocsEntity entity = retrieveEntity(session, path, bypass);
        // Only dashboard app and app-local entities that were actually found are tagged for tenant
        // cache busting, and only when the session has a tenant name.
        if (entity != null && isDashboardReportAppOrAppLocal) {
            String tenant = session.getUserTenantName();
            boolean appFromTenantFolder = true;
            if (tenant != null) {
                entity.setRequireTenantCacheBusting(tenant);
            }
        }
        return entity;
    }

    @Nullable
    private OlapDocsEntity retrieveEntityByIdUrl(OlapDocsSessionR session, String url) throws OlapDocsErrorException {
        // Strips the "/id/" prefix; for example, "/id/abc" resolves "abc" through createFromUrl
        // with no permission bypass.
        String id = url.substring("/id/".length());
        return retrieveEntityById(session, id);
    }

    @Nullable
    private OlapDocsEntity retrieveEntityById(OlapDocsSessionR session, String id) throws OlapDocsErrorException {
        return retrieveEntity(session, OlapPath.createFromUrl(id), null);
    }

    @Nullable
    private OlapDocsEntity retrieveEntity(OlapDocsSessionR session, OlapPath path, OlapDocsPermsBypass reportApp) throws OlapDocsErrorException {
        boolean pub = reportApp != null;
        // The guard avoids building the message string when debug logging is off.
        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
            OlapLoggers.DOC_REPOSITORY.debug("[docs] GET (pub:" + pub + ") " + path);
        }
        try {
            Node node = session.getNode(path);
            NodeType type = node.getPrimaryNodeType();
            if (type.isNodeType(OlapDocsRepository.TYPE_LABEL)) {
                OlapDocsPermissions nodePermissions = OlapDocsLabelHelper.getLabelNodePermissions(session, node, reportApp);
                if (nodePermissions != null) {
                    return unmarshallLabel(session, node, nodePermissions);
                }
                return null;
            }
            if (type.isNodeType(OlapDocsRepository.TYPE_DOC)) {
                OlapDocsPermissions nodePermissions = OlapDocsDocHelper.getDocNodePermissions(session, node, reportApp);
                if (nodePermissions != null) {
                    return unmarshallDoc(session, node, nodePermissions, null, true);
                }
                return null;
            }
            return null;
        } catch (PathNotFoundException ex) {
            return null;
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }

    // --- download & upload

    /**
     * downloads the selected content.
     *
     * @param requestContext request user context
     * @param path           the absolute path under which content are to be selected
     * @param entries        the list of names of content
     * @return the attachment
     */
    @Nullable
    public OlapAttachment download(IOlapDocsRequestContext requestContext,
                                   OlapPath path,
                                   List<String> entries) throws OlapDocsErrorException {
        // Builds the attachment in the request's temporary directory. I/O and repository failures
        // are logged and rethrown with the DOWNLOAD_ERROR code.
        OlapDocsSession session = createSession(requestContext, true);
        try {
            OlapDocsSessionR sessionR = session.asNoSave();
            File tmp = requestContext.getTmpDirectory();
            return sessionR.download(tmp, path, entries);
        } catch (IOException | RepositoryException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] download error", ex);
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.DOWNLOAD_ERROR, ex.getMessage());
        } finally {
            session.logout();
        }
    }

    /**
     * if expandZIP is set and fileName ends with .zip, the import-ZIP-file route is activated.
     *
     * @param requestContext request user context
     * @param tmpDirectory   temporary directory to be used
     * @param path           the path where the uploaded doc(s) is to be stored
     * @param in             the content the InputStream of uploaded doc(s)
     * @param fileName       the name to be associated to uploaded doc(s)
     * @param overwrite      true if overwrite mode activated
     * @param expandZIP      true if .zip is to be expanded
     */
    public void upload(IOlapDocsRequestContext requestContext,
                       File tmpDirectory,
                       OlapPath path,
                       InputStream in,
                       String fileName,
                       boolean overwrite,
                       boolean expandZIP) throws OlapDocsErrorException {
        // The extension check is case-insensitive. For example, "Data.ZIP" with expandZIP true is
        // unpacked into path, while with expandZIP false it is stored as one doc named "Data.ZIP".
        if (expandZIP && fileName.toLowerCase().endsWith(".zip")) {
            importZipFile(requestContext, tmpDirectory, overwrite, path, fileName, in);
        } else {
            // The doc model is created from the file name alone; its content comes from the
            // stream.
            OlapDocsDoc doc = OlapDocsDocHelper.createDoc(this, OlapPathEntry.create(fileName));
            importDoc(requestContext, overwrite, path, doc, in);
        }
    }

    private void importZipFile(IOlapDocsRequestContext repReqCtxt,
                               File tmpDirectory,
                               boolean overwrite,
                               OlapPath labelUuid,
                               String file,
                               InputStream uploadedFile) throws OlapDocsErrorException {
        // The whole archive is imported within one writable session. Repository and I/O failures
        // are logged and reported as ZIP_IMPORT_ERROR.
        OlapDocsSession session = createSession(repReqCtxt, false);
        try {
            OlapDocsZipHelper.importZipFile(this, session, tmpDirectory, overwrite, labelUuid, file, uploadedFile);
        } catch (RepositoryException | IOException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] import ZIP file", ex);
            throw new OlapDocsErrorException(ex, OlapDocsErrorCode.ZIP_IMPORT_ERROR, ex.getMessage());
        } finally {
            session.logout();
        }
    }

    // --- Web Reporting

    @Nullable
    public List<String> getReportPrintHtmlTemplate(IOlapDocsRequestContext requestContext, boolean test) throws OlapDocsErrorException {
        // The template getters are read-only: each opens a read-only session and passes its
        // no-save view.
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return webReportingHelper.getReportPrintHtmlTemplate(session.asNoSave(), test);
        } finally {
            session.logout();
        }
    }

    @Nullable
    public List<String> getReportHtmlTemplate(IOlapDocsRequestContext requestContext, boolean dev) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return webReportingHelper.getReportHtmlTemplate(session.asNoSave(), dev);
        } finally {
            session.logout();
        }
    }

    @Nullable
    public List<String> getReportHtmlTemplateMF(IOlapDocsRequestContext requestContext, boolean dev, boolean help) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return webReportingHelper.getReportHtmlTemplateMF(session.asNoSave(), dev, help);
        } finally {
            session.logout();
        }
    }

    /**
     * Report name listing and search only read, so they use the no-save view; a null path is
     * passed through to the helper.
     */
    public List<OlapDocsNameEx> listReportNamesX(IOlapDocsRequestContext requestContext,
                                                 @Nullable OlapPath path) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return webReportingHelper.listReportNamesX(session.asNoSave(), path);
        } finally {
            session.logout();
        }
    }

    public List<OlapDocsNameEx> searchReportNamesX(IOlapDocsRequestContext requestContext,
                                                   OlapPath path,
                                                   String pattern,
                                                   boolean folderOnly,
                                                   int max) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return webReportingHelper.searchReportNames(session.asNoSave(), path, pattern, folderOnly, max);
        } finally {
            session.logout();
        }
    }

    /***
     * @param requestContext request user context
     */
    public List<OlapDocsName> getFlatReportNames(IOlapDocsRequestContext requestContext) throws OlapDocsErrorException {
        // The flat and tree report-name listings below open a read-only session per call.
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return webReportingHelper.getFlatReportNames(session.asNoSave());
        } finally {
            session.logout();
        }
    }

    /***
     * @param requestContext request user context
     * @param path         root of the tree to be handled
     */
    public List<OlapDocsNameEx> getTreeReportNames(IOlapDocsRequestContext requestContext,
                                                   @Nullable OlapPath path) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return webReportingHelper.getTreeReportNames(session.asNoSave(), path);
        } finally {
            session.logout();
        }
    }

    /***
     * @param requestContext request user context
     */
    public List<OlapDocsNameEx> getTreeReportNames(IOlapDocsRequestContext requestContext) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return webReportingHelper.getTreeReportNames(session.asNoSave());
        } finally {
            session.logout();
        }
    }

    /***
     * Installed dorveFen dashboards version.
     *
     * @param requestContext request user context
     * @return the application version (null if any error)
     */
    @Nullable
    public OlapRuntimeDashboardsVersion getDashboardsVersion(IOlapDocsRequestContext requestContext) {
        // Failures are logged and returned as null instead of being thrown, as the version getters
        // above also do.
        try {
            OlapDocsSession session = createSession(requestContext, true);
            try {
                return webReportingHelper.getDashboardsVersion(session.asNoSave());
            } finally {
                session.logout();
            }
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the Web Dashboards version", ex);
            return null;
        }
    }

    /***
     * Installed dorveFen Web Reporting version.
     *
     * @param requestContext request user context
     * @return the application version (null if any error)
     */
    @Nullable
    public String getReportingVersion(IOlapDocsRequestContext requestContext) {
        try {
            OlapDocsSession session = createSession(requestContext, true);
            try {
                // Same null-on-error contract as getDashboardsVersion.
                return webReportingHelper.getReportingVersion(session.asNoSave());
            } finally {
                session.logout();
            }
        } catch (OlapDocsErrorException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] could not retrieve the Web Reporting version", ex);
            return null;
        }
    }

    /***
     * @param requestContext request user context
     * @param reportPath     the path of the report
     */
    public boolean isReportDefinitionVisible(IOlapDocsRequestContext requestContext, String reportPath) {
        // Runtime exceptions are also caught here, so any failure is logged at warn level and the
        // report is reported as not visible.
        try {
            OlapDocsSession session = createSession(requestContext, true);
            try {
                boolean visible = webReportingHelper.isReportDefinitionVisible(session.asNoSave(), reportPath);
                return visible;
            } finally {
                session.logout();
            }
        } catch (OlapDocsErrorException | RuntimeException ex) {
            OlapLoggers.DOC_REPOSITORY.warn("[docs] could not retrieve the report definition", ex);
            return false;
        }
    }

    /***
     * @param requestContext request user context
     * @param reportUuid     the name of the report (as an UUID)
     * @param reportName     the name of the report
     */
    public OlapDocsDashboardDoc getReportDefinition(IOlapDocsRequestContext requestContext,
                                                    @Nullable OlapPath reportUuid,
                                                    OlapPath reportName) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            // The definition is loaded first. Auditing happens only after it succeeds, and only
            // when an audit manager with listeners exists.
            OlapDocsDashboardDoc report = webReportingHelper.getReportDefinition(session.asNoSave(), reportUuid, reportName);

            if (this.auditManager != null && this.auditManager.hasListeners()) {
                OlapDocsLabelPath parentPath = report.getParentPath();
                // Opens a second read-only session while the first is still open, to turn the
                // report's parent path into a path relative to the report data root.
                OlapDocsLabelPath parentPathFromRoot = getParentPathFromReportRootData(requestContext, parentPath);
                String path;
                // An empty relative parent is audited as the empty string rather than as a path.
                if (parentPathFromRoot.size() > 0) {
                    path = parentPathFromRoot.toSimplePath();
                } else {
                    path = "";
                }
                OlapPrincipal principal = requestContext.getUser();
                String tenant = principal.getTenantName();
                String user = principal.getName();
                this.auditManager.onReportOpen(tenant, user, path, report.getReportName());
            }
            return report;
        } finally {
            session.logout();
        }
    }

    public OlapDocsDashboardDoc getReportDefinitionNG(IOlapDocsRequestContext requestContext,
                                                      OlapPath reportName) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            // Same audit flow as getReportDefinition; only the loading call differs.
            OlapDocsDashboardDoc report = webReportingHelper.getReportDefinitionNG(session.asNoSave(), reportName);

            if (this.auditManager != null && this.auditManager.hasListeners()) {
                OlapDocsLabelPath parentPath = report.getParentPath();
                OlapDocsLabelPath parentPathFromRoot = getParentPathFromReportRootData(requestContext, parentPath);
                String path;
                if (parentPathFromRoot.size() > 0) {
                    path = parentPathFromRoot.toSimplePath();
                } else {
                    path = "";
                }
                OlapPrincipal principal = requestContext.getUser();
                String tenant = principal.getTenantName();
                String user = principal.getName();
                this.auditManager.onReportOpen(tenant, user, path, report.getReportName());
            }
            return report;
        } finally {
            session.logout();
        }
    }

    public OlapDocsReportNode createReportFolder(IOlapDocsRequestContext requestContext,
                                                 OlapPath toUuid,
                                                 String toNameError,
                                                 OlapPath name) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // Report folder writes open a writable session. The NameError arguments name the
            // folder in error messages.
            return webReportingHelper.createReportFolder(session, toUuid, toNameError, name);
        } finally {
            session.logout();
        }
    }

    public OlapDocsReportNode moveReportFolder(IOlapDocsRequestContext requestContext,
                                               OlapPath toUuid,
                                               String toNameError,
                                               OlapPath fromUuid,
                                               String fromNameError) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            return webReportingHelper.moveReportFolder(session, toUuid, toNameError, fromUuid, fromNameError);
        } finally {
            session.logout();
        }
    }

    public OlapDocsReportNode moveReportFolderNG(IOlapDocsRequestContext requestContext,
                                                 OlapPath toPath,
                                                 OlapPath fromPath) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // The path-based variants turn each path into a report uuid through the session's
            // PathHelper, and use the path's toErrorPath form as the name given for error
            // messages.
            OlapPath fromUuid = OlapDocsWebReportingHelper.generateReportUuidFromPath(session.pathHelper(), fromPath);
            OlapPath toUuid = OlapDocsWebReportingHelper.generateReportUuidFromPath(session.pathHelper(), toPath);
            return webReportingHelper.moveReportFolder(session, toUuid, toPath.toErrorPath(), fromUuid, fromPath.toErrorPath());
        } finally {
            session.logout();
        }
    }

    public OlapDocsReportNode renameReportFolder(IOlapDocsRequestContext requestContext,
                                                 OlapPath fromUuid,
                                                 String fromNameError,
                                                 OlapPath name) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            return webReportingHelper.renameReportFolder(session, fromUuid, fromNameError, name);
        } finally {
            session.logout();
        }
    }

    public OlapDocsReportNode renameReportFolderNG(IOlapDocsRequestContext requestContext,
                                                   OlapPath fromPath,
                                                   OlapPath name) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // Only the source path is converted; the new name is passed unchanged.
            OlapPath fromUuid = OlapDocsWebReportingHelper.generateReportUuidFromPath(session.pathHelper(), fromPath);
            return webReportingHelper.renameReportFolder(session, fromUuid, fromPath.toErrorPath(), name);
        } finally {
            session.logout();
        }
    }

    /***
     * @param requestContext   request user context
     * @param reportUuid       the name of the report (as an UUID)
     * @param reportName       the name of the report
     * @param reportJson       json representation of the report
     * @param reportLayersJson json representation of the report layers
     */
    public OlapDocsDashboardLabel saveReportDefinition(IOlapDocsRequestContext requestContext,
                                                       OlapPath reportUuid,
                                                       OlapPath reportName,
                                                       String reportJson,
                                                       @Nullable String reportLayersJson) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // The false flag selects the uuid-based behaviour of the shared save routine; the
            // path-based variant below passes true.
            return webReportingHelper.saveReportDefinition(session, false, reportUuid, reportName, reportJson, reportLayersJson);
        } finally {
            session.logout();
        }
    }

    public OlapDocsDashboardLabel saveReportDefinitionNG(IOlapDocsRequestContext requestContext,
                                                         OlapPath reportPath,
                                                         String reportJson) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // The internal report name is derived first and the uuid is generated from that
            // internal path. The caller's reportPath is still passed as the report name, and
            // layers are always null on this route.
            OlapPath iReportPath = webReportingHelper.generateInternalReportName(reportPath);
            OlapPath reportUuid = OlapDocsWebReportingHelper.generateReportUuidFromPath(session.pathHelper(), iReportPath);
            return webReportingHelper.saveReportDefinition(session, true, reportUuid, reportPath, reportJson, null);
        } finally {
            session.logout();
        }
    }

    public void saveReportLayersDefinition(IOlapDocsRequestContext requestContext,
                                           OlapPath reportUuid,
                                           OlapPath reportName,
                                           String reportLayersJson) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // Layers are saved separately from the main definition through a writable session.
            webReportingHelper.saveReportLayersDefinition(session, reportUuid, reportName, reportLayersJson);
        } finally {
            session.logout();
        }
    }

    /***
     * @param requestContext   request user context
     * @param overwrite        if true, the existing report file (if any) can be overwritten
     * @param reportName       the name of the report
     * @param reportFolderUuid the UUID of the folder in which the report is to be saved
     * @param reportFolderName the name of the folder in which the report is to be saved
     * @param reportJson       json representation of the report
     * @param reportLayersJson json representation of the report layers
     */
    public OlapDocsDashboardLabel saveAsReportDefinition(IOlapDocsRequestContext requestContext,
                                                         boolean overwrite,
                                                         OlapPath reportName,
                                                         @Nullable OlapPath reportFolderUuid,
                                                         @Nullable OlapPath reportFolderName,
                                                         String reportJson,
                                                         @Nullable String reportLayersJson) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // Uuid-based save-as: false flag, and both the folder uuid and the folder name are
            // forwarded.
            return webReportingHelper.saveAsReportDefinition(session, false, overwrite, reportName, reportFolderUuid, reportFolderName, reportJson, reportLayersJson);
        } finally {
            session.logout();
        }
    }

    public OlapDocsDashboardLabel saveAsReportDefinitionNG(IOlapDocsRequestContext requestContext,
                                                           boolean overwrite,
                                                           OlapPath path,
                                                           OlapPath name,
                                                           String report) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // The folder uuid is derived from the path, the folder name is passed as null, and
            // layers are not supplied.
            OlapPath uuid = OlapDocsWebReportingHelper.generateReportUuidFromPath(session.pathHelper(), path);
            return webReportingHelper.saveAsReportDefinition(session, true, overwrite, name, uuid, null, report, null);
        } finally {
            session.logout();
        }
    }

    /***
     * @param requestContext     request user context
     * @param overwrite          if true, the existing report file (if any) with the same name can be overwritten
     * @param reportUuid         the UUID of the report
     * @param toReportName       the new name of the report (null if unchanged)
     * @param toReportFolderUuid UUID of the destination folder
     */
    public OlapDocsDashboardLabel moveReportDefinition(IOlapDocsRequestContext requestContext,
                                                       boolean overwrite,
                                                       OlapPath reportUuid,
                                                       @Nullable OlapPath toReportName,
                                                       @Nullable OlapPath toReportFolderUuid)
            throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // A null new name or null destination folder is forwarded unchanged to the helper.
            return webReportingHelper.moveReportDefinition(session, overwrite, reportUuid, toReportName, toReportFolderUuid);
        } finally {
            session.logout();
        }
    }

    public OlapDocsDashboardLabel moveReportDefinitionNG(IOlapDocsRequestContext requestContext,
                                                         boolean overwrite,
                                                         OlapPath reportPath,
                                                         @Nullable OlapPath toReportName,
                                                         @Nullable OlapPath toReportFolderPath) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            OlapPath reportUuid = OlapDocsWebReportingHelper.generateReportUuidFromPath(session.pathHelper(), reportPath);
            // The destination folder path is optional; when it is null, no uuid is generated and
            // null is forwarded.
            OlapPath toReportFolderUuid = toReportFolderPath != null ? OlapDocsWebReportingHelper.generateReportUuidFromPath(session.pathHelper(), toReportFolderPath) : null;
            return webReportingHelper.moveReportDefinition(session, overwrite, reportUuid, toReportName, toReportFolderUuid);
        } finally {
            session.logout();
        }
    }

    /***
     * @param requestContext   request user context
     * @param overwrite        if true, the existing report file (if any) with the same name can be overwritten
     * @param reportUuid       the UUID of the report
     * @param reportName       the name of the report
     * @param reportNewName    the new name of the report
     * @param reportFolderUuid the UUID of the report folder
     * @param reportFolderName the name of the report folder
     */
    public OlapDocsDashboardLabel renameReportDefinition(IOlapDocsRequestContext requestContext,
                                                         boolean overwrite,
                                                         OlapPath reportUuid,
                                                         OlapPath reportName,
                                                         OlapPath reportNewName,
                                                         @Nullable OlapPath reportFolderUuid,
                                                         @Nullable OlapPath reportFolderName)
            throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // All rename parameters are forwarded in one writable session.
            return webReportingHelper.renameReportDefinition(session, overwrite, reportUuid, reportName, reportNewName, reportFolderUuid, reportFolderName);
        } finally {
            session.logout();
        }
    }

    /**
     * Create report snapshot definition
     *
     * @param requestContext         request user context
     * @param masterReportFolderUuid UUID of the folder where the master report must be created
     * @param masterReportFolderName name of the folder where the master report must be created
     * @param master                 the master report data
     * @param embeddeds              the embedded reports data
     */
    public OlapDocsDashboardLabel saveAsReportSnapshotDefinition(IOlapDocsRequestContext requestContext,
                                                                 @Nullable OlapPath masterReportFolderUuid,
                                                                 @Nullable OlapPath masterReportFolderName,
                                                                 OlapDocsReportSnapshotData master,
                                                                 @Nullable List<OlapDocsReportSnapshotData> embeddeds)
            throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // The master and embedded snapshots are saved within one writable session.
            return webReportingHelper.saveAsReportSnapshotDefinition(session, masterReportFolderUuid, masterReportFolderName, master, embeddeds);
        } finally {
            session.logout();
        }
    }

    public void deleteReport(IOlapDocsRequestContext requestContext,
                             OlapPath reportUuid,
                             OlapPath reportName) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // Deletes the report identified by its uuid and name.
            webReportingHelper.deleteReport(session, reportUuid, reportName);
        } finally {
            session.logout();
        }
    }

    public void deleteReportNG(IOlapDocsRequestContext requestContext,
                               OlapPath path) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // The uuid comes from the path, and the same path is also forwarded as the report
            // name.
            OlapPath uuid = OlapDocsWebReportingHelper.generateReportUuidFromPath(session.pathHelper(), path);
            webReportingHelper.deleteReport(session, uuid, path);
        } finally {
            session.logout();
        }
    }

    public void deleteReportFolder(IOlapDocsRequestContext requestContext,
                                   OlapPath reportFolderUuid,
                                   OlapPath reportFolderName) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            webReportingHelper.deleteReportFolder(session, reportFolderUuid, reportFolderName);
        } finally {
            session.logout();
        }
    }

    public void deleteReportFolderNG(IOlapDocsRequestContext requestContext,
                                     OlapPath path) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // Same conversion as deleteReportNG, applied to a folder.
            OlapPath uuid = OlapDocsWebReportingHelper.generateReportUuidFromPath(session.pathHelper(), path);
            webReportingHelper.deleteReportFolder(session, uuid, path);
        } finally {
            session.logout();
        }
    }

    /***
     * @param requestContext request user context
     * @param reportUUID     report path UUID
     * @return the path of the report - null if empty or invalid entry
     */
    @Nullable
    public String asPathFromReportRootData(IOlapDocsRequestContext requestContext,
                                           @Nullable String reportUUID) throws OlapDocsErrorException {
        // Empty input, or a string createFromUUID cannot turn into a path, returns null before any
        // session is opened.
        if (CdStringUtils.isEmpty(reportUUID)) {
            return null;
        }
        OlapPath pathUUID = OlapPath.createFromUUID(reportUUID);
        if (pathUUID == null) {
            return null;
        }
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return OlapDocsWebReportingHelper.asPathFromReportRootData(session.asNoSave(), pathUUID);
        } finally {
            session.logout();
        }
    }

    public OlapDocsLabelPath getParentPathFromReportRootData(IOlapDocsRequestContext requestContext,
                                                             OlapDocsLabelPath path) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            // Resolves the parent path against the report data root within a read-only session.
            return OlapDocsWebReportingHelper.getParentPathFromReportRootData(session.asNoSave(), path);
        } finally {
            session.logout();
        }
    }

    @Nullable
    public OlapDocsReportNode getRootReportDataSharedPathInfo(IOlapDocsRequestContext requestContext) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            // The shared and user variants pass the no-save view of a read-only session.
            return OlapDocsWebReportingHelper.getRootReportDataSharedPathInfo(session.asNoSave());
        } finally {
            session.logout();
        }
    }

    @Nullable
    public OlapDocsReportNode getRootReportDataUsersPathInfo(IOlapDocsRequestContext requestContext) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            // This variant receives the full session rather than its no-save view.
            return OlapDocsWebReportingHelper.getRootReportDataUsersPathInfo(session);
        } finally {
            session.logout();
        }
    }

    @Nullable
    public OlapDocsReportNode getRootReportDataUserPathInfo(IOlapDocsRequestContext requestContext) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return OlapDocsWebReportingHelper.getRootReportDataUserPathInfo(session.asNoSave());
        } finally {
            session.logout();
        }
    }

    /**
     * retrieve label permissions.
     *
     * @param requestContext request user context
     * @param uuid           uuid of the label to be considered
     * @return the label permissions, null if none
     */
    @Nullable
    public OlapDocsPermissions getLabelNodePermissions__(IOlapDocsRequestContext requestContext, String uuid) throws OlapDocsErrorException, RepositoryException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            // The node is looked up by identifier, and the two-argument static helper is used, so
            // no bypass applies. RepositoryException from the lookup propagates to the caller as
            // declared.
            Node node = session.getNodeByIdentifier(OlapPath.createFromUUID(uuid));
            return OlapDocsLabelHelper.getLabelNodePermissions(session.asNoSave(), node);
        } finally {
            session.logout();
        }
    }

    /**
     * retrieve doc permissions.
     *
     * @param requestContext request user context
     * @param uuid           uuid of the doc to be considered
     * @return the doc permissions, null if none
     */
    @Nullable
    public OlapDocsPermissions getDocNodePermissions__(IOlapDocsRequestContext requestContext, String uuid) throws OlapDocsErrorException, RepositoryException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            // Same lookup as getLabelNodePermissions__, checked with the doc permission rules.
            Node node = session.getNodeByIdentifier(OlapPath.createFromUUID(uuid));
            return OlapDocsDocHelper.getDocNodePermissions(session.asNoSave(), node);
        } finally {
            session.logout();
        }
    }

    // app-local entities

    public List<OlapDocsAppLocalEntity> listAppLocalEntityNames(IOlapDocsRequestContext requestContext,
                                                                OlapDocsAppLocalEntityType type) throws OlapDocsErrorException {
        // Listing and reading app-local entities use read-only sessions; saving, deleting, moving
        // and copying use writable ones.
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return webReportingHelper.listAppLocalEntityNames(session.asNoSave(), type);
        } finally {
            session.logout();
        }
    }

    @Nullable
    public String getAppLocalEntity(IOlapDocsRequestContext requestContext, OlapDocsAppLocalEntityType type,
                                    OlapPath path) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, true);
        try {
            return webReportingHelper.getAppLocalEntity(session.asNoSave(), type, path);
        } finally {
            session.logout();
        }
    }

    @Nullable
    public Node saveAppLocalEntity(IOlapDocsRequestContext requestContext, OlapDocsAppLocalEntityType type,
                                   @Nullable OlapPath prevPath,
                                   OlapPath path, String content) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // A null prevPath is passed through to the helper; the helper's result may be null.
            return webReportingHelper.saveAppLocalEntity(session, type, prevPath, path, content);
        } finally {
            session.logout();
        }
    }

    public void deleteAppLocalEntity(IOlapDocsRequestContext requestContext, OlapDocsAppLocalEntityType type,
                                     OlapPath path) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            webReportingHelper.deleteAppLocalEntity(session, type, path);
        } finally {
            session.logout();
        }
    }

    public void moveAppLocalEntity(IOlapDocsRequestContext requestContext, OlapDocsAppLocalEntityType type,
                                   OlapPath pathFrom, OlapPath pathTo) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            // Move and copy take source and target paths of the same entity type.
            webReportingHelper.moveAppLocalEntity(session, type, pathFrom, pathTo);
        } finally {
            session.logout();
        }
    }

    public void copyAppLocalEntity(IOlapDocsRequestContext requestContext, OlapDocsAppLocalEntityType type,
                                   OlapPath pathFrom, OlapPath pathTo) throws OlapDocsErrorException {
        OlapDocsSession session = createSession(requestContext, false);
        try {
            webReportingHelper.copyAppLocalEntity(session, type, pathFrom, pathTo);
        } finally {
            session.logout();
        }
    }

    // logical simple paths (shared: / myDrive: / users:)

    public String toLogicalSimplePath(IOlapDocsRequestContext repositoryContext, boolean forceMyDrive, String path) {
        // Checks run in a fixed order: shared, then the caller's own folder when forced, then any
        // users path. For user "bob", "/users/bob/r1" becomes "myDrive:/r1" when forceMyDrive is
        // true and "users:/bob/r1" otherwise, while "/shared/a" becomes "shared:/a". Paths
        // matching none of these come back unchanged.
        if (path.startsWith("/shared")) {
            return path.replace("/shared", "shared:");
        }
        if (forceMyDrive && path.startsWith("/users/" + repositoryContext.getUserName())) {
            return path.replace("/users/" + repositoryContext.getUserName(), "myDrive:");
        }
        if (path.startsWith("/users")) {
            return path.replace("/users", "users:");
        }
        return path;
    }

    @Nullable
    public OlapPath fromLogicalSimplePath(IOlapDocsRequestContext repositoryContext, String path) {
        // Reverses toLogicalSimplePath. With user "bob", "myDrive:/r1" becomes "/users/bob/r1" and
        // "shared:/a" becomes "/shared/a". Input without a logical prefix is parsed as a plain
        // simple path.
        if (path.startsWith("shared:")) {
            return OlapPath.createFromSimplePath(path.replace("shared:", "/shared"));
        }
        if (path.startsWith("myDrive:")) {
            return OlapPath.createFromSimplePath(path.replace("myDrive:", "/users/" + repositoryContext.getUserName()));
        }
        if (path.startsWith("users:")) {
            return OlapPath.createFromSimplePath(path.replace("users:", "/users"));
        }
        return OlapPath.createFromSimplePath(path);
    }

    public boolean isLogicalSharedSimplePath(IOlapDocsRequestContext repositoryContext, String path) {
        // These three prefix tests match the logical forms produced by toLogicalSimplePath.
        return (path.startsWith("shared:"));
    }

    public boolean isLogicalMyDriveSimplePath(IOlapDocsRequestContext repositoryContext, String path) {
        return (path.startsWith("myDrive:"));
    }

    public boolean isLogicalUsersSimplePath(IOlapDocsRequestContext repositoryContext, String path) {
        return (path.startsWith("users:"));
    }

    // ---

    private static OlapPath[] createNodeUsers() {
        // Runs during class initialization from the NODE_USERS initializer. Static fields
        // initialize in textual order, so the path-entry constants declared above are already set.
        // The array has one entry per gizmo entity type plus two: the data users path under each
        // PathHelper layout, both rooted at OlapPath.ROOT.
        List<OlapPath> users = new ArrayList<>();
        PathHelper mfHelper = new PathHelper(OlapPath.ROOT, true);
        for (OlapDocsGizmoEntityType gizmo : OlapDocsGizmoEntityType.values()) {
            users.add(mfHelper.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_USERS_PATH(false, gizmo));
        }
        users.add(mfHelper.NODE_ROOT_IC3_REPORT_DATA_USERS_PATH());
        PathHelper helper = new PathHelper(OlapPath.ROOT, false);
        users.add(helper.NODE_ROOT_IC3_REPORT_DATA_USERS_PATH());
        return users.toArray(new OlapPath[users.size()]);
    }
}
