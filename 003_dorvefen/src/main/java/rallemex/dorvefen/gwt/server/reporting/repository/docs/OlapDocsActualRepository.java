/*
 * Builds a docs repository backed by files on disk, and on construction runs the startup setup
 * steps that the static flags in OlapDocsWebReportingHelper switch on: Web Reporting nodes and
 * optional auto-install, Web Dashboards migration, nodes and optional auto-install, and finally a
 * discussion cube refresh. Each startup step opens its own session from a synthetic administrator
 * request context and logs it out in a finally block. The public install, restore and delete
 * methods first require isDocAdministrator, then open a session, do their work or hand it to the
 * shared setup helper, and log out. The two permission lookups resolve a node's rights in a fixed
 * order: administrator, owner, sharing or session permissions, inheritance, then an optional
 * bypass fallback.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.docs;

import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.directories.OlapClusterConfiguration;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.audit.OlapDocsAuditManager;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingLocation;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsError;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorRuntimeException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntityRepositoryType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDashboardAppInfo;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsPermsBypass;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsReportingVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSession;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSessionR;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsErrorHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsLabelHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsZipHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.principal.OlapInternalPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.configuration.DorveFenMimeTypesConfiguration;
import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.discussion.SbiEmptyDiscussionManager;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.NodeIterator;
import rallemex.dorvefen.server.repository.PathNotFoundException;
import rallemex.dorvefen.server.repository.RepositoryException;
import rallemex.dorvefen.server.repository.fs.FileRepository;
import rallemex.dorvefen.tenants.OlapTenantManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class OlapDocsActualRepository extends OlapDocsRepository
{
    /**
     * Two-entry root path of this repository's document URLs, which getDocUrl hands back
     * unchanged.
     */
    public static final OlapPath URL_DOCS_ROOT =
            OlapPath.create(OlapPathEntry.create("dorveFen"),
                    OlapPathEntry.create("doc"));

    /**
     * Read lazily by the startup request context; when null, neither auto-install flag of that
     * context is ever true.
     */
    @Nullable
    private final OlapReportingLocation reportingLocation;
    /**
     * Created once in the constructor with this repository; the startup steps and every admin
     * install or restore method reuse it.
     */
    private final OlapDocsActualRepositorySetupHelper setupNodesHelper;
    /**
     * Assigned exactly once, at the end of the constructor: a real manager when VIZ reporting is
     * active, otherwise an SbiEmptyDiscussionManager.
     */
    private final SbiDiscussionManager discussionManager;

    /**
     * Minimal form with no application context, reporting location, audit manager or MIME
     * configuration, and with auto-install off. The file repository then gets a new
     * OlapClusterConfiguration(false), and the discussion cube refresh is skipped because
     * appContext is null.
     */
    public OlapDocsActualRepository(OlapDashboardAppInfo info,
                                    OlapRuntime runtime,
                                    OlapDirectoriesResolved directories,
                                    File docsLocation)
    {
        this(info,
                runtime,
                directories,
                null,
                null,
                null,
                null,
                docsLocation,
                false);
    }

    public OlapDocsActualRepository(OlapDashboardAppInfo appInfo,
                                    OlapRuntime runtime,
                                    OlapDirectoriesResolved directories,
                                    @Nullable OlapEngineApplicationContext appContext,
                                    @Nullable OlapReportingLocation reportingLocation,
                                    @Nullable OlapDocsAuditManager auditManager,
                                    @Nullable DorveFenMimeTypesConfiguration mimeTypesConfiguration,
                                    File docsLocation,
                                    boolean autoInstallWebReporting)
    {
        // The parent receives a factory that builds the FileRepository from the resolved MIME
        // types. The factory captures runtime, appContext and docsLocation from this constructor's
        // parameters.
        super(appInfo,
                auditManager,
                mimeTypesConfiguration,
                mimeTypes -> {
            OlapLoggers.DOC_REPOSITORY.info("[docs] create docs (file) repository");

            // Without an application context there is no shared cluster configuration, so a new
            // OlapClusterConfiguration(false) is used instead.
            final OlapClusterConfiguration cluster;
            if (appContext != null)
                cluster = appContext.getClusterConfiguration();
            else
                cluster = new OlapClusterConfiguration(false);

            return FileRepository.create(
                    runtime.getVfs(),
                    cluster,
                    mimeTypes,
                    docsLocation,
                    true);
        });
        this.reportingLocation = reportingLocation;

        OlapLoggers.DOC_REPOSITORY.info("[docs] repository initial setup");

        // The helper is built only after super has returned. All setup below runs before
        // discussionManager is assigned, which happens at the end of this constructor.
        this.setupNodesHelper = new OlapDocsActualRepositorySetupHelper(this);

        // The constructor declares no checked exceptions, so every setup failure in this block
        // leaves as an OlapDocsErrorRuntimeException and aborts construction.
        if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE)
        {
            try
            {
                OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Reporting setup");

                // A null wmf gives a context whose isMF is false, so this session serves the
                // non-MF Web Reporting area.
                final OlapDocsSession session = createStartupSession(directories.getTmpDirectory(), null);
                try
                {
                    setupNodesHelper.setupRequiredGlobalAreaNodesVIZ(session);

                    // Auto-install runs only after the required global nodes exist, and only when
                    // the caller asked for it.
                    if (autoInstallWebReporting)
                        autoInstallWebReporting(session, runtime);
                }
                finally
                {
                    // Logging out in finally releases the startup session even when setup or
                    // auto-install throws.
                    session.logout();
                }
            }
            catch (OlapDocsErrorException ex)
            {
                // A checked docs error is wrapped with a generic message because the constructor
                // cannot rethrow it as it is.
                throw new OlapDocsErrorRuntimeException("Docs repository Web Reporting setup error " +
                        "(please consult your system administrator)",
                        ex);
            }
            catch (RepositoryException ex)
            {
                // When the repository exception carries a docs error, that error is kept as the
                // cause; otherwise the same generic message as above is used.
                final OlapDocsError cause = OlapDocsErrorHelper.extractCause(ex);
                if (cause != null)
                {
                    throw new OlapDocsErrorRuntimeException(ex, cause);
                }
                else
                {
                    throw new OlapDocsErrorRuntimeException("Docs repository Web Reporting setup error " +
                            "(please consult your system administrator)",
                            ex);
                }
            }
        }

        if (OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE)
        {
            try
            {
                OlapLoggers.DOC_REPOSITORY.info("[docs] repository Web Dashboards setup");

                // Passing true makes isMF true, which the session needs to pass
                // autoInstallWebDashboards' assertReportingMF check.
                final OlapDocsSession session = createStartupSession(directories.getTmpDirectory(), true);
                try
                {
                    if (autoInstallWebReporting)
                    {
                        // Without an application context no tenant manager is known, so migrate840
                        // receives null for it.
                        final OlapTenantManager tenants;
                        if (appContext != null)
                            tenants = appContext.getTenants();
                        else
                            tenants = null;

                        // The migration runs only on auto-install and always before
                        // setupRequiredGlobalAreaNodesMF, so the required nodes are created over
                        // the migrated layout.
                        setupNodesHelper.migrate840(tenants, directories, session);
                    }

                    setupNodesHelper.setupRequiredGlobalAreaNodesMF(session, runtime);

                    if (autoInstallWebReporting)
                        autoInstallWebDashboards(session, runtime);
                }
                finally
                {
                    session.logout();
                }
            }
            catch (OlapDocsErrorException ex)
            {
                throw new OlapDocsErrorRuntimeException("Docs repository Web Dashboards setup error " +
                        "(please consult your system administrator)",
                        ex);
            }
            catch (RepositoryException ex)
            {
                final OlapDocsError cause = OlapDocsErrorHelper.extractCause(ex);
                if (cause != null)
                {
                    throw new OlapDocsErrorRuntimeException(ex, cause);
                }
                else
                {
                    throw new OlapDocsErrorRuntimeException("Docs repository Web Dashboards setup error " +
                            "(please consult your system administrator)",
                            ex);
                }
            }
        }

        // Discussions are enabled by the same VIZ flag that controls the Web Reporting setup
        // above; otherwise the else branch installs an empty manager.
        if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE)
        {
            OlapLoggers.DOC_REPOSITORY.info("[docs] discussions setup started");
            {
                // The manager is always created, but its cube is refreshed only when an
                // application context is present.
                discussionManager = SbiDiscussionManager.create(appContext, this);
                if (appContext != null)
                {
                    final IOlapDocsRequestContext docsContext = new OlapDocsAdminRequestContext();

                    OlapEngineSessionContext sessionContext = null;
                    try
                    {
                        // Administrator role permissions come from the application's authorization
                        // service; only their role name is used, for the internal principal.
                        final IOlapPermissionsService authorizationServiceWrapper = appContext.getAuthorizationService();
                        final OlapRolePermissions permissions = authorizationServiceWrapper.getAdministratorRolePermissions();

                        // Each startup gets a distinct session id, for example "refreshCube:"
                        // followed by a random UUID.
                        final String sessionId = "refreshCube:" + UUID.randomUUID().toString();
                        final OlapPrincipal principal = new OlapInternalPrincipal("dorveFen", permissions.getRoleName(), Locale.ENGLISH);
                        // This engine session exists only for the duration of the refresh and is
                        // destroyed in the finally block below.
                        sessionContext = new OlapEngineSessionContext(appContext,
                                false,
                                sessionId,
                                principal);

                        final OlapRequestId requestId = OlapRequestId.next(OlapRequestType.GVI);
                        final OlapEngineRequestContext engineRequestContext = new OlapEngineRequestContext(sessionContext, requestId, true);
                        final SbiDiscussionContext context = new SbiDiscussionContext(docsContext, engineRequestContext);
                        try
                        {
                            // Authorization and docs errors from the refresh are both wrapped,
                            // because the constructor cannot throw checked exceptions.
                            discussionManager.refreshCube(context);
                        }
                        catch (OlapRoleAuthorizationException | OlapDocsErrorException ex)
                        {
                            throw new OlapDocsErrorRuntimeException("Docs repository discussion setup error " +
                                    "(please consult your system administrator)",
                                    ex);
                        }
                    }
                    finally
                    {
                        // sessionContext stays null if anything before its creation throws, so it
                        // is destroyed only once it has been built.
                        if (sessionContext != null)
                            sessionContext.onSessionDestroyed();
                    }
                }
            }
            OlapLoggers.DOC_REPOSITORY.info("[docs] discussions setup completed");
        }
        else
        {
            // With VIZ reporting inactive no refresh is attempted, and getDiscussionManager
            // returns this empty manager.
            discussionManager = new SbiEmptyDiscussionManager();
        }
    }

    @Override
    public SbiDiscussionManager getDiscussionManager()
    {
        return discussionManager;
    }

    @Override
    public OlapDocsEntityRepositoryType getType()
    {
        return OlapDocsEntityRepositoryType.WEB_DOCS;
    }

    @Override
    public OlapPath getDocUrl()
    {
        return URL_DOCS_ROOT;
    }

    /**
     * Declared nullable by the parent, but this class always returns the helper built in the
     * constructor.
     */
    @Override
    protected @Nullable OlapDocsActualRepositorySetupHelper setupNodesHelper()
    {
        return setupNodesHelper;
    }

    /**
     * Public so the setup helper and others can open sessions with full rights. For wmf, only
     * Boolean.TRUE gives an MF session; null and false both give a non-MF one.
     */
    public OlapDocsSession createStartupSession(File tmpDirectory, @Nullable Boolean wmf)
            throws OlapDocsErrorException
    {
        final IOlapDocsRequestContext reqContext = createStartupRequestContext(tmpDirectory, wmf);
        final OlapDocsSession session = createSession(reqContext, false);

        return session;
    }

    /**
     * Startup context with full rights as the internal dorveFen administrator and no version.
     * Auto-install flags are true only when the reporting location is DOCS.
     */
    private IOlapDocsRequestContext createStartupRequestContext(File tmpDirectory, @Nullable Boolean wmf)
    {
        return new IOlapDocsRequestContext()
        {
            @Override
            public boolean isMF()
            {
                // The null check comes before unboxing, so a null wmf yields false instead of a
                // NullPointerException.
                return wmf != null && wmf;
            }

            @Override
            public boolean isWebReportingAutoInstall()
            {
                // reportingLocation is read at call time from the enclosing repository; for
                // example a null or non-DOCS location gives false here and in the dashboards check
                // below.
                return (reportingLocation == OlapReportingLocation.DOCS);
            }

            @Override
            public boolean isWebDashboardsAutoInstall()
            {
                return (reportingLocation == OlapReportingLocation.DOCS);
            }

            @Override
            @Nullable
            public CdVersion getVersion()
            {
                return null;
            }

            @Override
            public OlapPrincipal getUser()
            {
                // A new principal is returned on each call, with the fixed name "dorveFen" and
                // role "administrator".
                return new OlapInternalPrincipal("dorveFen", "administrator", Locale.ENGLISH);
            }

            @Override
            public boolean isAdministrator()
            {
                return true;
            }

            @Override
            public boolean isDocAdministrator()
            {
                return true;
            }

            @Override
            public boolean isLayersReader()
            {
                return true;
            }

            @Override
            public boolean isLayersWriter()
            {
                return true;
            }

            @Override
            public boolean isSnapshotWriter()
            {
                return true;
            }

            @Override
            public boolean isAppCreator()
            {
                return true;
            }

            @Override
            public File getTmpDirectory()
            {
                // Returns the directory captured when the context was created, which for
                // constructor sessions is the resolved tmp directory.
                return tmpDirectory;
            }
        };
    }

    /**
     * Locks on the OlapDocsRepository class object, so installs are serialised across every
     * repository instance in this class loader. The inherited shutdown flag is checked inside the
     * lock, so once it is set no new install starts here.
     */
    private void autoInstallWebReporting(OlapDocsSession session, OlapRuntime runtime)
    {
        synchronized (OlapDocsRepository.class)
        {
            if (shutdown.get())
            {
                OlapLoggers.DOC_REPOSITORY.info("[docs] Web Reporting auto-install shutdown");
                return;
            }

            try
            {
                // Called only from the constructor, so the checked error is rethrown unchecked.
                setupNodesHelper.autoInstallWebReporting(this, session, runtime.getWebReportingKit());
            }
            catch (OlapDocsErrorException ex)
            {
                throw new OlapDocsErrorRuntimeException("[docs] Web Reporting auto-install error", ex);
            }
        }
    }

    private void autoInstallWebDashboards(OlapDocsSession session, OlapRuntime runtime)
    {
        // The MF check runs before taking the lock, so a non-MF session fails without waiting on
        // other installers.
        session.assertReportingMF();

        synchronized (OlapDocsRepository.class)
        {
            if (shutdown.get())
            {
                OlapLoggers.DOC_REPOSITORY.info("[docs] Web Dashboards auto-install shutdown");
                return;
            }

            try
            {
                setupNodesHelper.autoInstallWebDashboards(session, runtime.getWebDashboardsKit());
            }
            catch (OlapDocsErrorException ex)
            {
                throw new OlapDocsErrorRuntimeException("[docs] Web Dashboards auto-install error", ex);
            }
        }
    }

    /**
     * Restores the Web Reporting app from the backup node at path. The app directory is created
     * first if missing, so there is always something to move aside. Then the current app is moved
     * to its backup path and the backup is moved into the app path, with a commit after each move.
     */
    public void restoreWebReporting(IOlapDocsRequestContext repReqCtxt, OlapPath path)
            throws OlapDocsErrorException
    {
        if (!repReqCtxt.isDocAdministrator())
            throw new OlapDocsErrorException(OlapDocsErrorCode.INSTALL_IC3_REPORT_NOT_AUTH);

        final OlapDocsSession session =
                createSession(repReqCtxt, false);
        try
        {
            final Node reportNode = session.getNodeRootReport(false);
            try
            {
                // Used only as an existence probe; a PathNotFoundException means the app directory
                // must be created and committed before the swap.
                reportNode.getNode(NODE_IC3_REPORT_APP_NAME);
            }
            catch (PathNotFoundException notFound)
            {
                OlapLoggers.DOC_REPOSITORY.info("[docs] missing ic3report/app directory");
                reportNode.addDirectory(NODE_IC3_REPORT_APP_NAME.toPath());

                session.commit();
            }

            final Node appNode = reportNode.getNode(NODE_IC3_REPORT_APP_NAME);

            final Node backupNode = session.getNode(path);
            // A null version means the node at path is not treated as a reporting install, and the
            // method returns without moving anything.
            final OlapDocsReportingVersion version = extractReportingVersion(session, backupNode);
            if (version != null)
            {
                final OlapPath appPath = appNode.getPath();
                final OlapPath appBackupPath = OlapDocsActualRepositorySetupHelper.getBackupPath(appNode);

                // Once this first commit is done the old app already sits at its backup path,
                // before the second move puts the restored copy in place.
                session.move(appPath, appBackupPath);
                session.commit();

                session.move(backupNode.getPath(), appPath);
                session.commit();
            }
        }
        catch (RepositoryException ex)
        {
            // Repository failures reach callers as checked docs errors; the session is still
            // logged out in finally.
            throw new OlapDocsErrorException(ex);
        }
        finally
        {
            session.logout();
        }
    }

    /**
     * timestamp names the dashboards backup to restore; all lookup and copying is done by the
     * setup helper in an MF session.
     */
    public void restoreWebDashboards(IOlapDocsRequestContext repReqCtxt,
                                     String timestamp)
            throws OlapDocsErrorException
    {
        if (!repReqCtxt.isDocAdministrator())
            throw new OlapDocsErrorException(OlapDocsErrorCode.INSTALL_IC3_DASHBOARDS_NOT_AUTH);

        final OlapDocsSession session = createSession(repReqCtxt, false);
        session.assertReportingMF();

        try
        {
            setupNodesHelper.installWebDashboardsFromBackup(this,
                    session,
                    timestamp);
        }
        finally
        {
            session.logout();
        }
    }

    /**
     * Removes every child of the dashboards backups node, committing after each one. If a removal
     * fails, the ones done before it stay removed.
     */
    public void deleteAllWebDashboardsBackups(IOlapDocsRequestContext repReqCtxt)
            throws OlapDocsErrorException
    {
        if (!repReqCtxt.isDocAdministrator())
            throw new OlapDocsErrorException(OlapDocsErrorCode.INSTALL_IC3_DASHBOARDS_NOT_AUTH);

        final OlapDocsSession session = createSession(repReqCtxt, false);
        session.assertReportingMF();

        try
        {
            final Node backups = session.getNodeRootReportAppBackups(false);
            // The iterator is closed by try-with-resources, and its close can throw the
            // IOException caught below.
            try (NodeIterator children = backups.getNodes())
            {
                while (children.hasNext())
                {
                    final Node child = children.nextNode();

                    session.removeItem(child.getPath());
                    session.commit();
                }
            }
        }
        catch (RepositoryException ex)
        {
            throw new OlapDocsErrorException(ex);
        }
        catch (IOException ex)
        {
            throw new OlapDocsErrorException(ex);
        }
        finally
        {
            session.logout();
        }
    }

    /**
     * Removes only inactive Web Reporting backups: children whose name starts with
     * NODE_IC3_REPORT_APP_NAME but not with NODE_IC3_REPORT_APP_LOCAL_NAME. Each is committed as
     * soon as it is removed.
     */
    public void deleteAllWebReportingBackups(IOlapDocsRequestContext repReqCtxt)
            throws OlapDocsErrorException
    {
        if (!repReqCtxt.isDocAdministrator())
            throw new OlapDocsErrorException(OlapDocsErrorCode.INSTALL_IC3_REPORT_NOT_AUTH);

        final OlapDocsSession session = createSession(repReqCtxt, false);
        try
        {
            final Node reportNode = session.getNodeRootReport(false);
            try (NodeIterator children = reportNode.getNodes())
            {
                while (children.hasNext())
                {
                    final Node child = children.nextNode();

                    final OlapPathEntry name = child.getName();
                    if (!name.startsWith(NODE_IC3_REPORT_APP_LOCAL_NAME) && name.startsWith(NODE_IC3_REPORT_APP_NAME))
                    {
                        final OlapDocsReportingVersion version = extractReportingVersion(session, child);
                        // A backup is kept when its version cannot be read (null) or is marked
                        // active; for example, active=true keeps the node even though its name
                        // matches.
                        if (version != null && !version.active)
                        {
                            session.removeItem(child.getPath());
                            session.commit();
                        }
                    }
                }
            }
        }
        catch (RepositoryException ex)
        {
            throw new OlapDocsErrorException(ex);
        }
        catch (IOException ex)
        {
            throw new OlapDocsErrorException(ex);
        }
        finally
        {
            session.logout();
        }
    }

    /**
     * Deletes the node at path only if a reporting version can be read from it; unlike
     * deleteAllWebReportingBackups, the version's active flag is not checked.
     */
    public void deleteWebReporting(IOlapDocsRequestContext repReqCtxt,
                                   OlapPath path)
            throws OlapDocsErrorException
    {
        if (!repReqCtxt.isDocAdministrator())
            throw new OlapDocsErrorException(OlapDocsErrorCode.INSTALL_IC3_REPORT_NOT_AUTH);

        final OlapDocsSession session = createSession(repReqCtxt, false);
        try
        {
            final Node reportingNode = session.getNode(path);
            final OlapDocsReportingVersion version = extractReportingVersion(session, reportingNode);
            if (version != null)
            {
                session.removeItem(reportingNode.getPath());
                session.commit();
            }
        }
        catch (RepositoryException ex)
        {
            throw new OlapDocsErrorException(ex);
        }
        finally
        {
            session.logout();
        }
    }

    /**
     * With active set, the live dashboards app node is removed. Otherwise the backup named by
     * timestamp is removed.
     */
    public void deleteWebDashboards(IOlapDocsRequestContext repReqCtxt,
                                    boolean active,
                                    @Nullable String timestamp)
            throws OlapDocsErrorException
    {
        if (!repReqCtxt.isDocAdministrator())
            throw new OlapDocsErrorException(OlapDocsErrorCode.INSTALL_IC3_DASHBOARDS_NOT_AUTH);

        final OlapDocsSession session = createSession(repReqCtxt, false);
        session.assertReportingMF();

        try
        {
            final Node reportingNode;
            if (active)
            {
                reportingNode = session.getNodeRootReportApp(false);
            }
            else
            {
                final Node backups = session.getNodeRootReportAppBackups(false);
                // For example, active=false with a null timestamp leaves reportingNode null, so
                // the call removes nothing and commits nothing.
                if (timestamp != null)
                    reportingNode = backups.getNode(OlapPathEntry.create(timestamp));
                else
                    reportingNode = null;
            }

            if (reportingNode != null)
            {
                session.removeItem(reportingNode.getPath());
                session.commit();
            }
        }
        catch (RepositoryException ex)
        {
            throw new OlapDocsErrorException(ex);
        }
        finally
        {
            session.logout();
        }
    }

    /**
     * Copies the uploaded stream into a temporary zip under the request's tmp directory and
     * installs from that file, optionally backing up the current install first.
     */
    public void installWebDashboards(IOlapDocsRequestContext repReqCtxt,
                                     String file,
                                     InputStream in,
                                     boolean backup)
            throws OlapDocsErrorException, IOException
    {
        if (!repReqCtxt.isDocAdministrator())
            throw new OlapDocsErrorException(OlapDocsErrorCode.INSTALL_IC3_DASHBOARDS_NOT_AUTH);

        final OlapDocsSession session = createSession(repReqCtxt, false);
        session.assertReportingMF();

        final File tmpDirectory = repReqCtxt.getTmpDirectory();
        final File uploadedFile =
                OlapDocsZipHelper.uploadZipToTmp(session,
                        tmpDirectory,
                        in);
        try
        {
            setupNodesHelper.installWebDashboards(session,
                    file,
                    uploadedFile,
                    backup);
        }
        finally
        {
            // The temporary zip is deleted quietly before logout, so a failed deletion does not
            // stop the session from closing.
            CdVFileSystemUtils.deleteQuietly(uploadedFile);

            session.logout();
        }
    }

    /**
     * The caller supplies an already uploaded file and keeps ownership of it, since this method
     * never deletes it.
     */
    public void installWebReporting(IOlapDocsRequestContext repReqCtxt,
                                    String file,
                                    File uploadedFile,
                                    boolean backup)
            throws OlapDocsErrorException
    {
        if (!repReqCtxt.isDocAdministrator())
            throw new OlapDocsErrorException(OlapDocsErrorCode.INSTALL_IC3_REPORT_NOT_AUTH);

        final OlapDocsSession session = createSession(repReqCtxt, false);
        try
        {
            setupNodesHelper.installWebReporting(this,
                    session,
                    file,
                    uploadedFile,
                    backup);
        }
        finally
        {
            session.logout();
        }
    }

    /**
     * Installs dashboards from a kit file in an MF session; all the file handling is done by the
     * setup helper.
     */
    public void installWebDashboardsFromKit(IOlapDocsRequestContext repReqCtxt, File kit)
            throws OlapDocsErrorException
    {
        if (!repReqCtxt.isDocAdministrator())
            throw new OlapDocsErrorException(OlapDocsErrorCode.INSTALL_IC3_DASHBOARDS_NOT_AUTH);

        final OlapDocsSession session = createSession(repReqCtxt, false);
        session.assertReportingMF();
        try
        {
            setupNodesHelper.installWebDashboardsFromKit(session, kit);
        }
        finally
        {
            session.logout();
        }
    }

    /**
     * Installs Web Reporting from a kit file; the repository itself is passed along so the helper
     * can act on it.
     */
    public void installWebReportingFromKit(IOlapDocsRequestContext repReqCtxt, File kit)
            throws OlapDocsErrorException
    {
        if (!repReqCtxt.isDocAdministrator())
            throw new OlapDocsErrorException(OlapDocsErrorCode.INSTALL_IC3_REPORT_NOT_AUTH);

        final OlapDocsSession session = createSession(repReqCtxt, false);
        try
        {
            setupNodesHelper.installWebReportingFromKit(this,
                    session,
                    kit);
        }
        finally
        {
            session.logout();
        }
    }

    /**
     * The bypass is consulted only when no permission was resolved. For example, a resolved READ
     * stays READ even when the bypass is WRITE, and any other bypass value also leaves null.
     */
    @Override
    @Nullable
    public OlapDocsPermissions getLabelNodePermissions(OlapDocsSessionR session,
                                                       Node node,
                                                       @Nullable OlapDocsPermsBypass reportApp)
            throws OlapDocsErrorException
    {
        OlapDocsPermissions perms = doGetLabelNodePermissions(session, node);
        if (perms == null && reportApp != null)
        {
            if (reportApp == OlapDocsPermsBypass.READ)
                perms = OlapDocsPermissions.READ;
            else if (reportApp == OlapDocsPermsBypass.WRITE)
                perms = OlapDocsPermissions.WRITE;
        }

        return perms;
    }

    /**
     * Doc administrators get WRITE, and so does the node's owner when the owner name is non-empty
     * and equals the user's name. Everyone else gets the session's permissions for the node's
     * path, which may be null.
     */
    @Nullable
    private static OlapDocsPermissions doGetLabelNodePermissions(OlapDocsSessionR session,
                                                                 Node node)
            throws OlapDocsErrorException
    {
        final IOlapDocsRequestContext requestContext = session.requestContext();
        if (requestContext.isDocAdministrator())
            return OlapDocsPermissions.WRITE;

        final OlapPrincipal user = requestContext.getUser();
        try
        {
            final String owner = node.getOwner(session.getUsers());
            if (CdStringUtils.isNotEmpty(owner) && owner.equals(user.getName()))
                return OlapDocsPermissions.WRITE;

            return session.getPermissions(node.getPath());
        }
        catch (RepositoryException ex)
        {
            throw new OlapDocsErrorException(ex);
        }
    }

    /**
     * Applies the same bypass rule as getLabelNodePermissions, but on top of the sharing-based doc
     * resolution.
     */
    @Override
    @Nullable
    public OlapDocsPermissions getDocNodePermissions(OlapDocsSessionR session,
                                                     Node node,
                                                     @Nullable OlapDocsPermsBypass reportApp)
            throws OlapDocsErrorException
    {
        OlapDocsPermissions perms = doGetDocNodePermissions(session, node);
        if (perms == null && reportApp != null)
        {
            if (reportApp == OlapDocsPermsBypass.READ)
                perms = OlapDocsPermissions.READ;
            else if (reportApp == OlapDocsPermsBypass.WRITE)
                perms = OlapDocsPermissions.WRITE;
        }

        return perms;
    }

    /**
     * Resolution order is administrator, then owner, then a sharing matching the user's docs role,
     * then the everybody sharing, then inheritance from the parent. The first step that applies
     * wins, and null means no permission was found.
     */
    @Nullable
    private static OlapDocsPermissions doGetDocNodePermissions(OlapDocsSessionR session,
                                                               Node node)
            throws OlapDocsErrorException
    {
        final IOlapDocsRequestContext requestContext = session.requestContext();
        if (requestContext.isDocAdministrator())
            return OlapDocsPermissions.WRITE;

        final OlapPrincipal user = requestContext.getUser();
        try
        {
            final String owner = node.getOwner(session.getUsers());
            if (CdStringUtils.isNotEmpty(owner) && owner.equals(user.getName()))
                return OlapDocsPermissions.WRITE;

            final List<OlapDocsSharing> sharings = OlapDocsHelper.unmarshallSharings(node);

            // Any everybody sharing is only remembered during the loop, so a role-specific match
            // always takes precedence. If there are several, the last one is used.
            OlapDocsSharing everybodySharing = null;
            for (OlapDocsSharing sharing : sharings)
            {
                final boolean isEverybody = OlapDocsHelper.isSharingEverybody(sharing);
                if (isEverybody)
                {
                    everybodySharing = sharing;
                }
                else
                {
                    // Returns on the first sharing for the user's docs role. For example, with
                    // [everybody:READ, roleA:WRITE] a roleA user gets WRITE and a roleB user gets
                    // READ.
                    if (user.getRoleNameForDocs().equals(sharing.getRoleName()))
                        return sharing.getPermissions();
                }
            }

            if (everybodySharing != null)
                return everybodySharing.getPermissions();

            // With no matching sharing, a node that applies inherited permissions takes its
            // parent's rights through OlapDocsLabelHelper's label resolution; otherwise the result
            // is null.
            if (node.isApplyInheritedPermissions())
                return OlapDocsLabelHelper.getLabelNodePermissions(session, node.getParent());

            return null;
        }
        catch (RepositoryException ex)
        {
            throw new OlapDocsErrorException(ex);
        }
    }
}
