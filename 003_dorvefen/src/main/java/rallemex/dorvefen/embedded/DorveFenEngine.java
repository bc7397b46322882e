package rallemex.dorvefen.embedded;

import rallemex.common.exception.CdException;
import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.dorvefen.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.gwt.base.shared.comm.GwtReply;
import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapRepositoryManager;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.plugins.GwtLoadAllPluginsQuery;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.notification.OlapNotificationService;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.IOlapContextLoggers;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapMonitoringLoadContextLoggers;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapRegularPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.DorveFenServerListener;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherCounterFactory;
import rallemex.dorvefen.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.http.DorveFenHttpComponent;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;
import rallemex.dorvefen.server.request.processor.gvi.DorveFenGviRequestProcessor;
import rallemex.dorvefen.server.request.processor.gwt.DorveFenGwtRequestProcessor;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintRequestProcessor;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.xmla.DorveFenXmlaRequestProcessor;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequest;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.ux.common.model.UxModeTypeRepository;
import rallemex.dorvefen.ux.processor.UxRequestProcessor;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The server engine: the engine component and its application context, the request processors and
 * the components (HTTP, XMLA, UX, ...) built around them.
 */
public abstract class DorveFenEngine {

	protected final CdFatalErrorHandler fatalErrorHandler;
	protected final OlapLixContent lixContent;
	protected final OlapNotificationService notificationService;
	protected final OlapRuntime runtime;
	protected final DorveFenServerConfiguration configuration;
	protected final OlapDirectories directories;
	protected final boolean withMultiTenant;

	/**
	 * These two contexts are set during setup, after construction. Until then
	 * getOlapEngineComponent, getAuthorizationService and getLocale fail with a
	 * NullPointerException.
	 */
	protected OlapEngineApplicationContext olapEngineApplicationContext;
	protected DorveFenServerApplicationContext applicationContext;

	/**
	 * volatile lets getRepositoryManager check it without locking and still see a fully built
	 * manager.
	 */
	@Nullable
	private volatile OlapRepositoryManager repositoryManager;

	protected DorveFenEngine(CdFatalErrorHandler fatalErrorHandler, Object lix, OlapNotificationService notificationService, OlapRuntime runtime, DorveFenServerConfiguration configuration, OlapDirectories directories, boolean withMultiTenant) {
		this.fatalErrorHandler = fatalErrorHandler;
		// The constructor accepts any Object but casts it at once, so anything that is not an
		// OlapLixContent fails here with a ClassCastException.
		this.lixContent = (OlapLixContent) lix;
		this.notificationService = notificationService;
		this.runtime = runtime;
		this.configuration = configuration;
		this.directories = directories;
		this.withMultiTenant = withMultiTenant;
	}

	/**
	 * Creates the engine and sets up its services (plugins, authentication, roles, print, HTTP
	 * handlers); the engine is started with start().
	 */
	public static DorveFenEngine createAndSetup(CdFatalErrorHandler fatalErrorHandler, Object lix, OlapNotificationService notificationService, OlapRuntime runtime, DorveFenServerConfiguration configuration, OlapDirectories directories, boolean withMultiTenant) throws CdException {
		// The empty braces declare an anonymous subclass of DorveFenAbstractMasterEngine.
		final DorveFenEngine engine = new DorveFenAbstractMasterEngine(fatalErrorHandler, lix, notificationService, runtime, configuration, directories, withMultiTenant) {
		};
		// Services are set up before the engine is returned; start() is a separate, later step.
		engine.setUpServicesAndComponents();
		return engine;
	}

	/**
	 * httpComponent may be null, for an engine without HTTP.
	 */
	protected static List<IcBigBrotherCounter> setupBigBrotherCounters(DorveFenRequestStatusManager requestStatusManager, DorveFenServerTaskExecutor taskExecutor, OlapMdxExecutorsManager mdxExecutorsManager, OlapBuilderTableExecutorPool builderTableExecutorPool, @Nullable DorveFenHttpComponent httpComponent) {
		return IcBigBrotherCounterFactory.createCounters(requestStatusManager, taskExecutor, mdxExecutorsManager, builderTableExecutorPool, httpComponent);
	}

	// common

	public OlapRuntime getRuntime() {
		return runtime;
	}

	public DorveFenServerConfiguration getConfiguration() {
		return configuration;
	}

	public OlapDirectories getDirectories() {
		return directories;
	}

	public OlapNotificationService getNotificationService() {
		return notificationService;
	}

	public DorveFenServerApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public OlapEngineApplicationContext getOlapEngineApplicationContext() {
		return olapEngineApplicationContext;
	}

	public OlapEngineComponent getOlapEngineComponent() {
		return olapEngineApplicationContext.getOlapEngineComponent();
	}

	public IOlapPermissionsService getAuthorizationService() {
		return olapEngineApplicationContext.getAuthorizationService();
	}

	public Locale getLocale() {
		return getOlapEngineComponent().getLocale();
	}

	/**
	 * A system tray icon makes sense on a desktop only.
	 */
	public boolean supportSystemTray() {
		// isHeadless is checked first, so the tray is only queried when a display exists.
		return !java.awt.GraphicsEnvironment.isHeadless() && java.awt.SystemTray.isSupported();
	}

	public boolean isFileSystemRootVisibleInDocs() {
		return configuration.getProperties().isFileSystemRootVisibleInDocs();
	}

	public boolean hasReportingAndDashboards() {
		return configuration.getProperties().hasReportingAndDashboards();
	}

	public boolean isReportV8Enabled() {
		return configuration.getProperties().isReportV8Enabled();
	}

	public boolean isReportVizEnabled() {
		return configuration.getProperties().isReportVizEnabled();
	}

	public void onLixChange(File lix, OlapLixContent lixContent) {
		// The running engine keeps the license content it was created with; a change only writes
		// this log line.
		OlapLoggers.GENERAL.info("[lic] license file changed [" + lix.getAbsolutePath() + "] : restart the server to apply it");
	}

	// docs repository

	public OlapRepositoryManager getRepositoryManager() {
		// Double-checked locking reads the volatile field once without the lock. The second check
		// inside the lock makes racing threads share one manager.
		OlapRepositoryManager manager = repositoryManager;
		if (manager == null) {
			synchronized (this) {
				manager = repositoryManager;
				if (manager == null) {
					// The manager is only created on first use, after this engine is fully
					// constructed.
					manager = new OlapRepositoryManager(this);
					repositoryManager = manager;
				}
			}
		}
		return manager;
	}

	/**
	 * Creates the docs repository of the default context (its folders and content) now rather
	 * than on its first use.
	 */
	protected void setupDocsRepositoryNow() {
		try {
			// Failures are logged rather than thrown, so a broken repository does not stop the
			// setup.
			getRepositoryManager().createRootReportRepository();
		} catch (RuntimeException ex) {
			OlapLoggers.GENERAL.error("[docs] dorveFen repository setup error", ex);
		}
	}

	// plugins

	protected void setUpPlugins() {
		try {
			// A plugin load failure is only logged; setup goes on without the plugins.
			submitAndWaitGwtRequestEx(new GwtLoadAllPluginsQuery());
		} catch (RuntimeException ex) {
			OlapLoggers.GENERAL.error("(dorveFenServer) plugins setup unexpected error", ex);
		}
	}

	// internal requests

	/**
	 * An administrator session of the engine itself; the monitoring loggers are used for the
	 * requests of the monitoring.
	 */
	public DorveFenEngineUserHelper createDorveFenUserSessionContext(IOlapContextLoggers loggers) {
		return createDorveFenUserSessionContext(loggers, null);
	}

	private DorveFenEngineUserHelper createDorveFenUserSessionContext(IOlapContextLoggers loggers, @Nullable OlapTenant tenant) {
		// The session runs as the built-in "dorveFen" administrator of the given tenant and has no
		// HTTP session behind it.
		final OlapPrincipal principal = new OlapRegularPrincipal(tenant, "dorveFen", OlapPrincipal.ADMINISTRATOR_ROLE, getLocale());
		// Only the monitoring loggers mark the session as a monitoring one.
		final boolean monitoring = loggers instanceof OlapMonitoringLoadContextLoggers;
		final DorveFenServerSessionContext session = DorveFenServerSessionContext.createSessionLess(applicationContext, principal, monitoring);
		return new DorveFenEngineUserHelper(session, OlapPrincipal.ADMINISTRATOR_ROLE);
	}

	public GwtInfo submitAndWaitGwtRequestEx(GwtQuery query) {
		final DorveFenEngineUserHelper user = createDorveFenUserSessionContext(IOlapContextLoggers.DEFAULT);
		// Each call owns a session of its own, and finally destroys it whether the request returns
		// or throws.
		try {
			return submitAndWaitGwtRequestEx(query, user);
		} finally {
			user.onDestroyed();
		}
	}

	/**
	 * Runs the query as an administrator of the tenant; the reply is returned as is (error and
	 * cancelled replies included).
	 */
	public GwtReply<? extends GwtInfo> submitAndWaitGwtRequest(GwtQuery query, @Nullable OlapTenant tenant) {
		final DorveFenEngineUserHelper user = createDorveFenUserSessionContext(IOlapContextLoggers.DEFAULT, tenant);
		try {
			// Each call gets a new request id, tied to the client UUID of the query.
			final OlapRequestId requestId = OlapRequestId.next(OlapRequestType.GWT, query.getClientUUID());
			final DorveFenGwtServerRequest request = new DorveFenGwtServerRequest(requestId, query);
			final DorveFenGwtServerRequestContext requestContext = new DorveFenGwtServerRequestContext(user.getSessionContext(), request, user.getPermissions());
			return submitAndWaitGwtRequest(request, requestContext);
		} finally {
			user.onDestroyed();
		}
	}

	public void shutdown() {
		// The field is read directly, not through getRepositoryManager, which would create a
		// manager only to shut it down. A manager that was never created needs no shutdown.
		final OlapRepositoryManager manager = repositoryManager;
		if (manager != null) {
			manager.shutdownNow();
		}
		// The context is null when setup never ran, and getOlapEngineComponent would then throw.
		if (olapEngineApplicationContext != null) {
			getOlapEngineComponent().shutdownNow(true);
		}
	}

	// implemented by the engines

	public abstract boolean isUxActive();

	/**
	 * T is chosen by the caller and is unchecked, so a wrong type fails at the caller's
	 * assignment.
	 */
	@Nullable
	public abstract <T> T getServletContextAttribute(String name);

	public abstract int getHttpMaxFormContentSize();

	public abstract int getHttpSessionCount();

	public abstract int getXmlaSessionCount();

	public abstract String getShortName();

	public abstract OlapTenantManager getTenantManager();

	public abstract IOlapAuthenticationService getAuthenticationService();

	public abstract void setAuthenticationService(IOlapAuthenticationService authenticationService);

	@Nullable
	public abstract DorveFenPrintService getPrintService();

	public abstract boolean isPrintServiceSetupOnError();

	public abstract DorveFenRequestStatusManager getRequestStatusManager();

	public abstract DorveFenGwtRequestProcessor getGwtRequestProcessor();

	public abstract UxRequestProcessor getUxRequestProcessor();

	public abstract DorveFenGviRequestProcessor getGviRequestProcessor();

	public abstract DorveFenPrintRequestProcessor getPrintRequestProcessor();

	public abstract DorveFenXmlaRequestProcessor getXmlaRequestProcessor();

	public abstract XmlaServerProxy getXmlaServerProxy();

	public abstract DorveFenScheduler getScheduler(DorveFenSchedulerKind kind);

	public abstract M_BackupManagerContainer getBackupManager();

	@Nullable
	public abstract OlapConfPluginClassProcessor createUiModelConverterPluginClassProcessor(boolean allDataSourceLicensed);

	@Nullable
	public abstract OlapConfPluginClassProcessor createUxModelPluginClassProcessor(boolean allDataSourceLicensed);

	public abstract UxModeTypeRepository getUxModelTypeRepository();

	public abstract void setUpServicesAndComponents() throws CdException;

	public abstract List<String> getKnownUserNames();

	/**
	 * start() comes after setUpServicesAndComponents, which createAndSetup already calls.
	 */
	public abstract void start(@Nullable DorveFenServerListener listener, boolean setupLoadOnStartupSchemas) throws Exception;

	/**
	 * The callers shown pass in a helper they own and destroy it themselves after the call.
	 */
	public abstract GwtInfo submitAndWaitGwtRequestEx(GwtQuery query, DorveFenEngineUserHelper sessionHelper);

	public abstract GwtReply<? extends GwtInfo> submitAndWaitGwtRequest(DorveFenGwtServerRequest request, DorveFenGwtServerRequestContext requestContext);

	public abstract void fireGwtRequest(GwtQuery query, DorveFenEngineUserHelper sessionHelper);
}
