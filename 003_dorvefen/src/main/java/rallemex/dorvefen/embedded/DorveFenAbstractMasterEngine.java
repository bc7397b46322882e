/*
 * Builds and runs the master side of the dorveFen server. The constructor reads the server
 * configuration and the lixContent flags to pick the request managers, the Java MDX class
 * repository, the JVM security policy and the optional components (HTTP, XMLA, UX, OAuth callback,
 * reporting, GVI, print), and keeps them all in final fields. setUpServicesAndComponents and start
 * are separate public steps: the first installs plugins, authentication, permissions, the print
 * service, HTTP handlers and GVI services, and the second starts listeners, schedulers, the docs
 * repository and load-on-startup schemas. Internal GWT queries go through the shared
 * gwtRequestProcessor, either on the caller's thread or on a new thread. shutdown stops everything
 * before delegating to the base engine.
 */
package rallemex.dorvefen.embedded;

import rallemex.common.classes.CdClassRepository;
import rallemex.common.classes.CdInactiveClassRepository;
import rallemex.common.classes.CdRegularClassRepository;
import rallemex.common.exception.CdException;
import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.dorvefen.authorization.permissions.service.OlapNotEnabledRolePermissionsService;
import rallemex.dorvefen.builder.executor.pool.OlapBuilderTableExecutorPool;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManagerContainer;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.master.request.M_CancellingRequestManager;
import rallemex.dorvefen.cluster.master.request.M_DefaultCancellingRequestManager;
import rallemex.dorvefen.cluster.master.request.M_DefaultTimeoutRequestManager;
import rallemex.dorvefen.cluster.master.request.M_NoCancellingRequestManager;
import rallemex.dorvefen.cluster.master.request.M_NoTimeoutRequestManager;
import rallemex.dorvefen.cluster.master.request.M_TimeoutRequestManager;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.configuration.component.OlapEngineJavaMdxConfiguration;
import rallemex.dorvefen.configuration.component.OlapEngineJavaMdxNativeConfiguration;
import rallemex.dorvefen.configuration.component.OlapEngineJavaPermissionsConfiguration;
import rallemex.dorvefen.configuration.component.OlapEngineJavaViewConfiguration;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.dorvefen.de.schlichtherle.util.ObfuscatedString;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.gwt.base.shared.comm.GwtCancelledReply;
import rallemex.dorvefen.gwt.base.shared.comm.GwtExceptionReply;
import rallemex.dorvefen.gwt.base.shared.comm.GwtReply;
import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponent;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.roles.common.GwtRoleSetUpApplicationPermissionsQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.users.common.GwtUserSetUpAuthenticationServiceQuery;
import rallemex.dorvefen.housekeeper.M_DefaultHouseKeeper;
import rallemex.dorvefen.housekeeper.M_HouseKeeper;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.notification.OlapNotificationService;
import rallemex.dorvefen.oauth.OAuthCallbackComponent;
import rallemex.dorvefen.oauth.OAuthCallbackComponentConfiguration;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.eval.method.OlapJavaMethod;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.service.manager.GviServiceManager;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestInfo;
import rallemex.dorvefen.request.log.OlapRequestTracker;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.DorveFenServerListener;
import rallemex.dorvefen.server.DorveFenServerSecurityPolicy;
import rallemex.dorvefen.server.DorveFenServerSecurityProfile;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationServiceWrapper;
import rallemex.dorvefen.server.authentication.DorveFenEmptyAuthenticationService;
import rallemex.dorvefen.server.authorization.DorveFenAuthorizationServiceConfiguration;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherCounterFactory;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherMgr;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherMgrConfigurations;
import rallemex.dorvefen.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.dorvefen.server.configuration.DorveFenCancellingRequestConfiguration;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.configuration.DorveFenTimeoutRequestConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.gvi.GviComponent;
import rallemex.dorvefen.server.gvi.GviComponentConfiguration;
import rallemex.dorvefen.server.http.DorveFenHttpComponent;
import rallemex.dorvefen.server.http.DorveFenHttpComponentConfiguration;
import rallemex.dorvefen.server.print.DorveFenPrintComponent;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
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
import rallemex.dorvefen.server.xmla.DorveFenXmlaComponent;
import rallemex.dorvefen.server.xmla.DorveFenXmlaComponentConfiguration;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.ux.common.model.UxModeTypeRepository;
import rallemex.dorvefen.ux.processor.UxComponent;
import rallemex.dorvefen.ux.processor.UxRequestProcessor;
import rallemex.dorvefen.ux.processor.conf.UxComponentConfiguration;
import rallemex.dorvefen.ux.processor.servlet.UxRestApiServlet;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;

import java.security.Policy;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The fields applicationContext, olapEngineApplicationContext, runtime and configuration are
 * inherited from DorveFenEngine. The constructor assigns the first two, and the later setup
 * methods read all four.
 */
public abstract class DorveFenAbstractMasterEngine extends DorveFenEngine
{

	/**
	 * Non-null only when lixContent reports monitoring as available and the monitoring
	 * configurations exist and are activated. It is started at the very end of the constructor and
	 * stopped in shutdown.
	 */
	@Nullable
	private final IcBigBrotherMgr             bigBrother;

	/**
	 * A single executor shared by all five request processors and by the engine application
	 * context, so every request kind runs on the same pool.
	 */
	private final DorveFenServerTaskExecutor    taskExecutor;
	private final DorveFenGwtRequestProcessor   gwtRequestProcessor;
	private final UxRequestProcessor          uxRequestProcessor;
	private final DorveFenGviRequestProcessor   gviRequestProcessor;
	private final DorveFenPrintRequestProcessor printRequestProcessor;
	private final DorveFenXmlaRequestProcessor  xmlaRequestProcessor;
	/**
	 * Built from the cancelling and timeout managers, so both of those must be assigned first. It
	 * is also handed to the big-brother counters, the processors and the application context.
	 */
	private final DorveFenRequestStatusManager  requestStatusManager;
	/**
	 * Never null. It is either a configured default manager or the shared INSTANCE of the "No"
	 * variant. The same holds for timeoutRequestManager, so code that uses them needs no null
	 * checks.
	 */
	private final M_CancellingRequestManager  cancellingRequestManager;
	private final M_TimeoutRequestManager     timeoutRequestManager;
	private final M_HouseKeeper               houseKeeper;
	private final M_BackupManagerContainer    backupManager;
	private final GviServiceManager           gviServiceManager;

	/**
	 * Null when the configuration has no HTTP section. The servlet-attribute, form-size and
	 * session-count getters then return null or -1 instead of delegating.
	 */
	@Nullable
	private final DorveFenHttpComponent         httpComponent;
	@Nullable
	private final DorveFenXmlaComponent         xmlaComponent;
	@Nullable
	private final UxComponent                 uxComponent;
	@Nullable
	private final OAuthCallbackComponent      oauthCallbackComponent;
	@Nullable
	private final OlapReportingComponent      reportingComponent;
	@Nullable
	private final GviComponent                gviComponent;
	/**
	 * Set together with printService. Both are null unless lixContent is not missing and a print
	 * configuration exists.
	 */
	@Nullable
	private final DorveFenPrintComponent        printComponent;

	/**
	 * One scheduler per DorveFenSchedulerKind. getScheduler maps each kind to its field, and
	 * setupSchedulers applies both of them for every runtime context.
	 */
	private final DorveFenScheduler             schedulerAlerts;
	private final DorveFenScheduler             schedulerSchemas;

	/**
	 * Created empty in the constructor and filled later by setAuthenticationService.
	 * getAuthenticationService always hands out this same wrapper, so callers keep a stable
	 * reference while the service behind it is replaced.
	 */
	private final DorveFenAuthenticationServiceWrapper authenticationServiceWrapper;

	/**
	 * Marked nullable, but the constructor assigns it on both branches; getTenantManager still
	 * checks before returning it.
	 */
	@Nullable
	private final OlapTenantManager           tenantManager;

	private final UxModeTypeRepository        uxModelTypeRepository;

	/**
	 * Volatile because setUpPrintService can clear it after a failed setUp. Threads that read it
	 * through getPrintService or shutdown then see null rather than a broken service.
	 */
	@Nullable
	private volatile DorveFenPrintService       printService;
	/**
	 * Becomes true only when setUpPrintService caught an error. It lets callers tell "print failed
	 * at setup" apart from "print never configured", since printService is null in both cases.
	 */
	private volatile boolean                  printServiceSetupOnError;

	/**
	 * The order of steps follows the constructor dependencies. The request managers come before
	 * requestStatusManager, which comes before taskExecutor. httpComponent is created before the
	 * big-brother counters that take it. The engine application context is created before the
	 * cache manager is attached to its cluster. UX comes before GVI, which takes its REST servlet.
	 * The HTTP and print components come before printService. The server application context,
	 * which receives this, is created only after every component field is set.
	 */
	public DorveFenAbstractMasterEngine( final CdFatalErrorHandler fatalErrorHandler__, final Object lix, final OlapNotificationService notificationService, final OlapRuntime runtime, final DorveFenServerConfiguration configuration__, final OlapDirectories directories, final boolean withMultiTenant ) throws OlapConfigurationException {
		// base constructor
		super( fatalErrorHandler__, lix, notificationService, runtime, configuration__, directories, withMultiTenant );
		final OlapEngineComponentConfiguration olapEngineConfiguration = configuration__.getOlapEngineConfiguration();
		final OlapLixContent lixContent = ( OlapLixContent ) lix;
		final DorveFenCancellingRequestConfiguration cancellingRequestConfiguration_ = configuration__.getCancellingRequestConfiguration();
		// Cancelling is active only when the section exists and isActive is true. Otherwise the
		// shared INSTANCE is used, so a missing section behaves the same as a disabled one.
		if ( cancellingRequestConfiguration_ != null && cancellingRequestConfiguration_.isActive() ) {
			this.cancellingRequestManager = new M_DefaultCancellingRequestManager( cancellingRequestConfiguration_.getPeriodS(), cancellingRequestConfiguration_.getTimeoutS() );
		}
		else {
			this.cancellingRequestManager = M_NoCancellingRequestManager.INSTANCE;
		}
		final DorveFenTimeoutRequestConfiguration timeoutRequestConfiguration_ = configuration__.getTimeoutRequestConfiguration();
		// Timeout handling needs three things: a configuration section, that section being active,
		// and lixContent allowing timeouts. An active configuration is therefore still ignored
		// when isTimeoutAvailable is false. The cast reads the same lix object as lixContent.
		if ( timeoutRequestConfiguration_ != null && timeoutRequestConfiguration_.isActive() && ( ( OlapLixContent ) lix ).isTimeoutAvailable() ) {
			this.timeoutRequestManager = new M_DefaultTimeoutRequestManager( timeoutRequestConfiguration_.getPeriodS() );
		}
		else {
			this.timeoutRequestManager = M_NoTimeoutRequestManager.INSTANCE;
		}
		this.requestStatusManager = new DorveFenRequestStatusManager( this.cancellingRequestManager, this.timeoutRequestManager );
		this.houseKeeper = new M_DefaultHouseKeeper();
		// The availability flag comes from lixContent and the settings from the backup
		// configuration. The container receives both, even when backup is not available.
		this.backupManager = new M_BackupManagerContainer( lixContent.isBackupAvailable(), olapEngineConfiguration.getBackupConfiguration() );
		this.gviServiceManager = new GviServiceManager();
		this.taskExecutor = new DorveFenServerTaskExecutor( olapEngineConfiguration, this.requestStatusManager );
		// the license flags drive the MDX executors settings
		final OlapMdxExecutorsManager mdxExecutorsManager = new OlapMdxExecutorsManager( lixContent.isSimultaneousMdxQueryAvailable(), lixContent.isMultithreadedMdxQueryAvailable(), olapEngineConfiguration.getMdxEvalConfiguration() );
		final OlapBuilderTableExecutorPool builderTableExecutorPool = new OlapBuilderTableExecutorPool();
		// class repositories
		final OlapEngineJavaMdxConfiguration jmc_ = olapEngineConfiguration.getJavaMdxConfiguration();
		// The short-circuit keeps jmc_ from being dereferenced when the Java MDX section is
		// absent. The resulting flag is also passed to OlapEngineApplicationContext.
		final boolean javaMdxActive_ = jmc_ != null && jmc_.isActive();
		if ( javaMdxActive_ ) {
			// A static call, so the allowed packages, classes and methods are set at class level
			// for OlapJavaMethod rather than per engine instance.
			OlapJavaMethod.setup( jmc_.getAllowedPackages(), jmc_.getAllowedClasses(), jmc_.getAllowedMethods() );
		}
		final CdClassRepository cdClassRepository_;
		// jmc_ is known to be non-null here because javaMdxActive_ already checked it. The regular
		// repository needs both Java MDX and its class repository to be active.
		if ( javaMdxActive_ && jmc_.isClassRepositoryActive() ) {
			cdClassRepository_ = new CdRegularClassRepository();
			cdClassRepository_.setup( jmc_.getClassRepositoryPaths(), jmc_.getAllowedPackages(), jmc_.getAllowedClasses(), jmc_.getAllowedMethods() );
		}
		else {
			// For example, Java MDX active with the class repository off, or Java MDX inactive,
			// both lead to the inactive repository. The engine component is therefore always given
			// a non-null repository.
			cdClassRepository_ = new CdInactiveClassRepository();
		}
		// security profiles for Java MDX natives and Java views
		final DorveFenServerSecurityProfile javaMdxNativeProfile_;
		// The profile stays null when natives are not activated or when the native configuration
		// is missing. DorveFenServerSecurityPolicy is built from the two profiles either way.
		if ( olapEngineConfiguration.isJavaMdxNativesActivated() ) {
			final OlapEngineJavaMdxNativeConfiguration conf_ = olapEngineConfiguration.getJavaMdxNativeConfiguration();
			if ( conf_ != null ) {
				final OlapEngineJavaPermissionsConfiguration permissions_ = conf_.getPermissions();
				javaMdxNativeProfile_ = new DorveFenServerSecurityProfile( 0, permissions_ );
			}
			else {
				javaMdxNativeProfile_ = null;
			}
		}
		else {
			javaMdxNativeProfile_ = null;
		}
		final DorveFenServerSecurityProfile javaViewProfile_;
		// Same rule as for the natives: a null profile when Java views are off or when their
		// configuration section is missing.
		if ( olapEngineConfiguration.isJavaViewsActivated() ) {
			final OlapEngineJavaViewConfiguration conf_ = olapEngineConfiguration.getJavaViewConfiguration();
			if ( conf_ != null ) {
				final OlapEngineJavaPermissionsConfiguration permissions_ = conf_.getPermissions();
				javaViewProfile_ = new DorveFenServerSecurityProfile( 1, permissions_ );
			}
			else {
				javaViewProfile_ = null;
			}
		}
		else {
			javaViewProfile_ = null;
		}
		final DorveFenServerSecurityPolicy securityPolicy = new DorveFenServerSecurityPolicy( javaMdxNativeProfile_, javaViewProfile_ );
		try {
			// Policy.setPolicy replaces the policy for the whole JVM, not only for this engine.
			Policy.setPolicy( securityPolicy );
		}
		catch ( UnsupportedOperationException ex ) {
			// Java 24+ (JEP 486): there is no security manager any longer, a policy cannot be set.
			OlapLoggers.GENERAL.warn( "[server] the JVM does not support setting a security policy (" + ex.getMessage() + "): the Java permissions of the MDX native functions and Java views are not enforced" );
		}
		// function repository
		final OlapFunctionRepository functionRepository = new OlapFunctionRepository();
		// create components :
		final DorveFenHttpComponentConfiguration httpComponentConfiguration_ = configuration__.getHttpConfiguration();
		// The HTTP component is the only component created here without a lixContent check. It
		// depends only on the HTTP section being present.
		if ( httpComponentConfiguration_ != null ) {
			OlapLoggers.GENERAL.debug( "[server] creating the HTTP component" );
			this.httpComponent = new DorveFenHttpComponent( fatalErrorHandler__, lixContent, httpComponentConfiguration_ );
		}
		else {
			OlapLoggers.GENERAL.debug( "[server] HTTP component NOT enabled" );
			this.httpComponent = null;
		}
		// Monitoring needs both the lixContent flag and activated configurations. When either is
		// missing, bigBrother stays null and no counters are registered.
		if ( ! lixContent.isMonitoringAvailable() ) {
			this.bigBrother = null;
		}
		else {
			final IcBigBrotherMgrConfigurations monitoringConfigurations_ = configuration__.getMonitoringConfigurations();
			if ( monitoringConfigurations_ != null && monitoringConfigurations_.isActivated() ) {
				OlapLoggers.GENERAL.debug( "[server] creating the big-brother component" );
				this.bigBrother = new IcBigBrotherMgr( this, monitoringConfigurations_.getConfigurations() );
				if ( this.requestStatusManager == null ) {
					throw new RuntimeException( "internal error : missing requestStatusManager" );
				}
				if ( this.taskExecutor == null ) {
					throw new RuntimeException( "internal error : missing taskExecutor" );
				}
				// The counters read the status manager, the task executor, the MDX executors, the
				// builder table pool and the HTTP component, which may be null. They are then
				// registered with the counter factory as extra collectors.
				final List< IcBigBrotherCounter > bigBrotherCounters_ = setupBigBrotherCounters( this.requestStatusManager, this.taskExecutor, mdxExecutorsManager, builderTableExecutorPool, this.httpComponent );
				IcBigBrotherCounterFactory.setupExtraCollectors( bigBrotherCounters_ );
			}
			else {
				this.bigBrother = null;
			}
		}
		// tenant management
		if ( withMultiTenant ) {
			this.tenantManager = new OlapTenantManager( runtime, directories.getTenantsDirectory__() );
		}
		else {
			this.tenantManager = new OlapTenantManager( runtime );
		}
		// create the logical engine component
		OlapEngineComponent olapEngineComponent_ = new OlapEngineComponent( lixContent, olapEngineConfiguration, this.bigBrother, gviServiceManager, runtime, directories, functionRepository, cdClassRepository_, builderTableExecutorPool, withMultiTenant );
		// create the engine cache manager
		OlapLoggers.GENERAL.debug( "[server] creating the server cache manager" );
		// The cache manager is created before the cluster exists. attachCluster links it once
		// olapEngineApplicationContext has built the cluster.
		OlapCacheManager cacheManager = new OlapCacheManager( olapEngineComponent_ );
		// create the request executor
		OlapLoggers.GENERAL.debug( "[server] creating the request executor" );
		// All five processors share taskExecutor and requestStatusManager. Status tracking,
		// cancelling and timeouts therefore apply to each request kind in the same way.
		this.gwtRequestProcessor = new DorveFenGwtRequestProcessor( this.taskExecutor, this.requestStatusManager );
		this.uxRequestProcessor = new UxRequestProcessor( configuration__.getUxConfiguration(), this.taskExecutor, this.requestStatusManager );
		this.gviRequestProcessor = new DorveFenGviRequestProcessor( configuration__.getGviConfiguration(), this.taskExecutor, this.requestStatusManager );
		this.printRequestProcessor = new DorveFenPrintRequestProcessor( this.taskExecutor, this.requestStatusManager );
		this.xmlaRequestProcessor = new DorveFenXmlaRequestProcessor( this.taskExecutor, this.requestStatusManager );
		// Resolved before the application context because the context takes the permissions
		// service and its configuration as constructor arguments.
		final IOlapPermissionsService authorizationService_ = setupRoleService( olapEngineComponent_, configuration__.getAuthorizationService() );
		final IOlapServiceConfiguration authorizationServiceConfiguration_ = configuration__.getAuthorizationService().createServiceConfiguration();
		final OlapReportingComponentConfiguration reportingConfiguration = configuration__.getReportingConfiguration();
		// create the engine application context
		try {
			// The discussions flag is true only when a reporting configuration exists and it
			// enables discussions. A missing reporting section counts as disabled.
			this.olapEngineApplicationContext = new OlapEngineApplicationContext( configuration__.getClusterConfiguration().asOlapConfiguration(), withMultiTenant, this.tenantManager, reportingConfiguration != null && reportingConfiguration.isDiscussionsEnabled(), javaMdxActive_, notificationService, runtime, configuration__.getProperties().getFileSystemRoot(), directories, configuration__.getUserDefinedProperties(), authorizationService_, authorizationServiceConfiguration_, cacheManager, olapEngineComponent_, mdxExecutorsManager, this.requestStatusManager, this.backupManager, this.houseKeeper );
			this.olapEngineApplicationContext.setTaskExecutor( this.taskExecutor );
		}
		catch ( final OlapAuthenticationServiceException ex ) {
			// An authentication-service exception goes to the fatal error handler first. It is
			// then rethrown as a RuntimeException, so construction never continues without a
			// context.
			fatalErrorHandler__.handle( ex, -1 );
			throw new RuntimeException( "internal error : failed to setup the dorveFen engine application context." );
		}
		final M_LocalCluster cluster = this.olapEngineApplicationContext.getCluster();
		// Must follow the context creation, because the cluster comes from
		// olapEngineApplicationContext.
		cacheManager.attachCluster( cluster );
		this.authenticationServiceWrapper = new DorveFenAuthenticationServiceWrapper();
		final DorveFenXmlaComponentConfiguration xmlaComponentConfiguration_ = configuration__.getXmlaConfiguration();
		// XMLA, OAuth callback, reporting, GVI and print all require lixContent not to be missing.
		// HTTP and UX only need their configuration sections.
		if ( ! lixContent.isMissing() && xmlaComponentConfiguration_ != null ) {
			OlapLoggers.GENERAL.debug( "[server] creating the XMLA component" );
			this.xmlaComponent = new DorveFenXmlaComponent( xmlaComponentConfiguration_ );
		}
		else {
			OlapLoggers.GENERAL.debug( "[server] XMLA component NOT enabled" );
			this.xmlaComponent = null;
		}
		final UxComponentConfiguration uxComponentConfiguration_ = configuration__.getUxConfiguration();
		if ( uxComponentConfiguration_ != null ) {
			OlapLoggers.GENERAL.debug( "[server] creating the UX component" );
			this.uxComponent = new UxComponent( runtime, directories.getTmpDirectory__(), uxComponentConfiguration_ );
		}
		else {
			OlapLoggers.GENERAL.debug( "[server] UX component NOT enabled" );
			this.uxComponent = null;
		}
		final boolean OAUTH_ACTIVATED = false;
		final OAuthCallbackComponentConfiguration oauthCallbackComponentConfiguration = new OAuthCallbackComponentConfiguration( OAUTH_ACTIVATED );
		if ( ! lixContent.isMissing() && oauthCallbackComponentConfiguration.isActive() ) {
			OlapLoggers.GENERAL.debug( "[server] creating the OAuth callback component" );
			this.oauthCallbackComponent = new OAuthCallbackComponent( oauthCallbackComponentConfiguration );
		}
		else {
			OlapLoggers.GENERAL.debug( "[server] OAuth callback NOT enabled" );
			this.oauthCallbackComponent = null;
		}
		final OlapReportingComponentConfiguration reportingComponentConfiguration = configuration__.getReportingConfiguration();
		if ( ! lixContent.isMissing() && reportingComponentConfiguration != null ) {
			OlapLoggers.GENERAL.debug( "[server] creating the Reporting component" );
			this.reportingComponent = new OlapReportingComponent( reportingComponentConfiguration );
		}
		else {
			OlapLoggers.GENERAL.debug( "[server] Reporting component NOT enabled" );
			this.reportingComponent = null;
		}
		final GviComponentConfiguration gviComponentConfiguration = configuration__.getGviConfiguration();
		if ( ! lixContent.isMissing() && gviComponentConfiguration != null ) {
			OlapLoggers.GENERAL.debug( "[server] creating the GVI component" );
			// GVI gets the UX REST servlet when UX exists and null otherwise, which is why the UX
			// component is created first.
			UxRestApiServlet restApiServlet = ( this.uxComponent != null ? this.uxComponent.getRestApiServlet() : null );
			this.gviComponent = new GviComponent( gviComponentConfiguration, restApiServlet );
		}
		else {
			OlapLoggers.GENERAL.debug( "[server] GVI component NOT enabled" );
			this.gviComponent = null;
		}
		final DorveFenPrintComponentConfiguration printComponentConfiguration = configuration__.getPrintConfiguration();
		if ( ! lixContent.isMissing() && printComponentConfiguration != null ) {
			OlapLoggers.GENERAL.debug( "[server] creating the Print component (" + lixContent.isPrintServerAvailable() + ")" );
			this.printComponent = new DorveFenPrintComponent( printComponentConfiguration );
			// The print service is built from the HTTP component (possibly null), the print
			// component, the print-server flag of lixContent, the directories and the print
			// configuration. It is only set up later, in setUpPrintService.
			this.printService = DorveFenPrintService.create( this.httpComponent, this.printComponent, lixContent.isPrintServerAvailable(), directories, printComponentConfiguration );
		}
		else {
			OlapLoggers.GENERAL.debug( "[server] Print component NOT enabled" );
			this.printComponent = null;
			this.printService = null;
		}
		// instantiate the application context
		OlapLoggers.GENERAL.debug( "[server] creating the application context" );
		// Built from this, so it must come after every component field it may read. The tenant
		// manager then gets a home setup bound to this context.
		this.applicationContext = new DorveFenServerApplicationContext( this );
		this.tenantManager.set( new DorveFenTenantHomeSetup( this.applicationContext ) );
		this.uxModelTypeRepository = new UxModeTypeRepository();
		// Checks the UX model types against the fully built application context, which is why it
		// runs only after that context exists.
		this.uxModelTypeRepository.assertTypeConsistency( this.applicationContext );
		OlapLoggers.GENERAL.debug( "[server] done" );
		// schedulers
		this.schedulerAlerts = new DorveFenScheduler( DorveFenSchedulerKind.ALERTS, this );
		this.schedulerSchemas = new DorveFenScheduler( DorveFenSchedulerKind.SCHEMAS, this );
		// Monitoring starts only once the engine is fully built, so the counters never observe
		// half-initialised components.
		if ( this.bigBrother != null ) {
			this.bigBrother.start();
		}
		OlapLoggers.GENERAL.info( "dorveFen Server Created" );
		if ( runtime.isForPing() ) {
			// Runs only for a runtime built for ping. It reports the HTTP listening port and
			// lixContent details through the request status manager.
			DorveFenEnginePingHelper.ping( lixContent.getPing(), this.httpComponent.getListeningPort(), lixContent.getType(), lixContent.getHolderNameX(), this.requestStatusManager );
		}
	}

	/**
	 * The context without a tenant is always set up first, followed by one context per tenant
	 * definition in multi-tenant mode. For example, two tenants give three contexts and six
	 * applyDefinitionOnStartup calls, because each context sets up both schedulers.
	 */
	private void setupSchedulers() {
		final OlapEngineApplicationContext appContext = getOlapEngineApplicationContext();
		final OlapRuntimeContext runtimeContext = OlapRuntimeContext.create( appContext );
		setupSchedulers( runtimeContext );
		if ( appContext.isWithMultiTenant() ) {
			final OlapTenantManager tenants = getTenantManager();
			for ( final OlapTenantDefinition tenantDefinition : tenants.getTenantDefinitions() ) {
				final OlapTenant tenant = new OlapTenant( tenantDefinition.getName(), tenantDefinition.getDirectory() );
				final OlapRuntimeContext runtimeContext_ = OlapRuntimeContext.create( appContext, tenant );
				setupSchedulers( runtimeContext_ );
			}
		}
	}

	private void setupSchedulers( final OlapRuntimeContext runtimeContext ) {
		setupScheduler( runtimeContext, this.schedulerAlerts );
		setupScheduler( runtimeContext, this.schedulerSchemas );
	}

	/**
	 * The empty info line separates scheduler blocks in the log. If applyDefinitionOnStartup
	 * throws, the exception propagates and the "completed" line is not written.
	 */
	private static void setupScheduler( final OlapRuntimeContext runtimeContext, final DorveFenScheduler scheduler ) {
		final String tenantInfo = OlapTenant.info( runtimeContext.getTenant() );
		final DorveFenSchedulerKind kind = scheduler.getKind();
		OlapLoggers.SCHEDULER.info( "" );
		OlapLoggers.SCHEDULER.info( kind.logName() + tenantInfo + " setup started" );
		scheduler.applyDefinitionOnStartup( runtimeContext );
		OlapLoggers.SCHEDULER.info( kind.logName() + tenantInfo + " setup completed" );
	}

	/**
	 * When lixContent does not allow access rights, the configured service class is ignored and a
	 * not-enabled permissions service is returned instead.
	 */
	private IOlapPermissionsService setupRoleService( final OlapEngineComponent olapEngine, final DorveFenAuthorizationServiceConfiguration authorizationService ) {
		final OlapLixContent lixContent = olapEngine.getLixContent();
		if ( lixContent.isAccessRightsAvailable() ) {
			return doSetupRoleService( authorizationService );
		}
		else {
			return new OlapNotEnabledRolePermissionsService();
		}
	}

	/**
	 * Loads the configured class by name and checks its type before creating it. A wrong type
	 * fails with both class names instead of a ClassCastException. Class.newInstance needs an
	 * accessible no-argument constructor, and the checked reflection failures are wrapped in one
	 * RuntimeException.
	 */
	private IOlapPermissionsService doSetupRoleService( final DorveFenAuthorizationServiceConfiguration authorizationService ) {
		try {
			final String className = authorizationService.getServiceClass();
			final Class clazz = Class.forName( className );
			if ( IOlapPermissionsService.class.isAssignableFrom( clazz ) == false ) {
				throw new RuntimeException( "dorveFen authorization service error : type mismatch (expected:" + IOlapPermissionsService.class.getName() + ") (actual:" + clazz.getName() + ")" );
			}
			return ( IOlapPermissionsService ) clazz.newInstance();
		}
		catch ( ClassNotFoundException | InstantiationException | IllegalAccessException ex ) {
			throw new RuntimeException( "authorization service setup error", ex );
		}
	}

	@Override
	public boolean isUxActive() {
		// UX counts as active exactly when the UX configuration section existed at construction.
		return this.uxComponent != null;
	}

	@Nullable
	@Override
	public < T > T getServletContextAttribute( final String name ) {
		// Returns null when there is no HTTP component. The caller chooses the generic type T, so
		// a wrong type shows up as a ClassCastException at the call site.
		if ( this.httpComponent != null ) {
			return this.httpComponent.getServletContextAttribute( name );
		}
		else {
			return null;
		}
	}

	@Override
	public int getHttpMaxFormContentSize() {
		// -1 stands for "no HTTP component". The two session-count getters below use the same
		// sentinel.
		if ( this.httpComponent != null ) {
			return this.httpComponent.getMaxFormContentSize();
		}
		else {
			return - 1;
		}
	}

	@Override
	public int getHttpSessionCount() {
		if ( this.httpComponent != null ) {
			return this.httpComponent.getHttpSessionCount();
		}
		else {
			return - 1;
		}
	}

	@Override
	public int getXmlaSessionCount() {
		if ( this.xmlaComponent != null ) {
			return this.xmlaComponent.getXmlaSessionCount();
		}
		else {
			return - 1;
		}
	}

	@Override
	public String getShortName() {
		return null;
	}

	@Override
	public OlapTenantManager getTenantManager() {
		// The constructor assigns tenantManager on both branches, so this guard reports a broken
		// construction rather than a normal state.
		if ( this.tenantManager == null ) {
			throw new RuntimeException( "internal error: missing tenant manager" );
		}
		return this.tenantManager;
	}

	@Override
	public IOlapAuthenticationService getAuthenticationService() {
		return this.authenticationServiceWrapper;
	}

	@Override
	public void setAuthenticationService( final IOlapAuthenticationService authenticationService ) {
		// The lixContent is read from the engine component held by applicationContext, so this
		// method works only after the constructor has finished.
		final OlapEngineComponent olapEngine = this.applicationContext.getOlapEngineComponent();
		final OlapLixContent lix = olapEngine.getLixContent();
		// If lixContent rejects the service, the error is logged with its class name and the JVM
		// exits with status -2. An accepted service replaces whatever the wrapper held before. The
		// empty fallback service from setUpAuthenticationService also passes through this check.
		if ( ! lix.isAuthenticationServiceAvailable( authenticationService ) ) {
			OlapLoggers.GENERAL.error( new ObfuscatedString( new long[]{ -6886371512487322092L, 5477269633348666162L, -1576812697367120190L, 668170936885910059L, 3012254476263944798L, -6375891725376055852L } ).toString() + authenticationService.getClass().getName() );
			System.exit( - 2 );
		}
		this.authenticationServiceWrapper.setService( authenticationService );
	}

	@Nullable
	@Override
	public DorveFenPrintService getPrintService() {
		return this.printService;
	}

	@Override
	public boolean isPrintServiceSetupOnError() {
		// The flag is only ever set to true and never reset, so it reflects the outcome of the
		// single setup run.
		return this.printServiceSetupOnError;
	}

	@Override
	public DorveFenRequestStatusManager getRequestStatusManager() {
		return this.requestStatusManager;
	}

	@Override
	public DorveFenGwtRequestProcessor getGwtRequestProcessor() {
		return this.gwtRequestProcessor;
	}

	@Override
	public UxRequestProcessor getUxRequestProcessor() {
		return this.uxRequestProcessor;
	}

	@Override
	public DorveFenGviRequestProcessor getGviRequestProcessor() {
		return this.gviRequestProcessor;
	}

	@Override
	public DorveFenPrintRequestProcessor getPrintRequestProcessor() {
		return this.printRequestProcessor;
	}

	@Override
	public DorveFenXmlaRequestProcessor getXmlaRequestProcessor() {
		return this.xmlaRequestProcessor;
	}

	@Override
	public XmlaServerProxy getXmlaServerProxy() {
		return this.xmlaComponent.getXmlaServerProxy();
	}

	@Override
	public DorveFenScheduler getScheduler( final DorveFenSchedulerKind kind ) {
		// Only ALERTS and SCHEMAS map to fields. Any other kind throws, so adding a kind requires
		// a new field and a new case.
		switch ( kind ) {
			case ALERTS:
				return this.schedulerAlerts;
			case SCHEMAS:
				return this.schedulerSchemas;
			default:
				throw new RuntimeException( "internal error: unexpected scheduler kind [" + kind + "]" );
		}
	}

	@Override
	public M_BackupManagerContainer getBackupManager() {
		return this.backupManager;
	}

	@Nullable
	@Override
	public OlapConfPluginClassProcessor createUiModelConverterPluginClassProcessor( final boolean allDataSourceLicensed ) {
		return null;
	}

	@Nullable
	@Override
	public OlapConfPluginClassProcessor createUxModelPluginClassProcessor( final boolean allDataSourceLicensed ) {
		// A processor is returned only when UX is active. Otherwise the result is null, the same
		// as for the UI model converter above.
		if ( this.uxComponent != null ) {
			return this.uxModelTypeRepository.createPluginClassProcessor();
		}
		return null;
	}

	@Override
	public UxModeTypeRepository getUxModelTypeRepository() {
		return this.uxModelTypeRepository;
	}

	@Override
	public void setUpServicesAndComponents() throws CdException {
		// The steps run in a fixed order, each one bracketed by log lines. Authentication and
		// permissions are run as GWT queries, so the request processor must already work. Failures
		// in those two are absorbed with fallbacks, while plugin, print, HTTP-handler and GVI
		// errors propagate as CdException or OlapConfigurationException.
		OlapLoggers.GENERAL.info( "Setup Plugins..." );
		setUpPlugins();
		OlapLoggers.GENERAL.info( "Plugins Setup Done" );
		OlapLoggers.GENERAL.info( "Setup Authentication Service..." );
		setUpAuthenticationService();
		OlapLoggers.GENERAL.info( "Authentication Service Setup Done" );
		OlapLoggers.GENERAL.info( "Setup Roles/Permissions..." );
		setUpApplicationPermissions();
		OlapLoggers.GENERAL.info( "Roles/Permissions Setup Done" );
		OlapLoggers.GENERAL.info( "Setup Print Service..." );
		setUpPrintService();
		OlapLoggers.GENERAL.info( "Print Service Setup Done" );
		OlapLoggers.GENERAL.info( "Setup HTTP Handlers..." );
		setupHttpHandlers();
		OlapLoggers.GENERAL.info( "Setup HTTP Handlers Done" );
		OlapLoggers.GENERAL.info( "Setup GVI Services..." );
		setupGviServices();
		OlapLoggers.GENERAL.info( "Setup GVI Services Done" );
	}

	private void setUpAuthenticationService() {
		// The setup runs as an internal GWT query. submitAndWaitGwtRequestEx turns exception and
		// cancelled replies into RuntimeExceptions, so those cases also reach the fallback below.
		try {
			final GwtQuery request = new GwtUserSetUpAuthenticationServiceQuery();
			submitAndWaitGwtRequestEx( request );
			return;
		}
		catch ( final Exception unlikely ) {
			OlapLoggers.AUTHENTICATION.error( "(dorveFenServer) authentication service setup unexpected fatal error", unlikely );
			OlapLoggers.AUTHENTICATION.error( "(dorveFenServer) authentication service setup : fallback to anonymous logon only." );
			// The fallback installs the empty authentication service, which the catch messages
			// describe as anonymous logon only. It goes through the lixContent check in
			// setAuthenticationService like any other service.
			setAuthenticationService( new DorveFenEmptyAuthenticationService() );
		}
	}

	@Override
	public List< String > getKnownUserNames() {
		final List< String > names = this.authenticationServiceWrapper.getUserNames();
		// "anonymous" is appended to whatever the wrapper returns, so it appears even when the
		// service reports no users. It may appear twice if the service already lists it.
		names.add( "anonymous" );
		return names;
	}

	private void setUpApplicationPermissions() {
		try {
			final GwtQuery request = new GwtRoleSetUpApplicationPermissionsQuery();
			submitAndWaitGwtRequestEx( request );
			return;
		}
		catch ( final Exception unlikely ) {
			OlapLoggers.AUTHORIZATION.error( "[auth] (dorveFenServer) roles/permissions setup unexpected fatal error", unlikely );
			OlapLoggers.AUTHORIZATION.error( "[auth] (dorveFenServer) roles/permissions setup : fallback to administrator role only." );
			// The fallback goes through the permissions service held by applicationContext, which
			// is the one resolved by setupRoleService in the constructor.
			final IOlapPermissionsService service = this.applicationContext.getRolePermissionsService();
			service.setupOnStartupError();
		}

	}

	private void setUpPrintService() throws CdException {
		if ( this.printService != null ) {
			try {
				// Catching Throwable means that Errors during setUp also disable printing instead
				// of aborting setUpServicesAndComponents. The service is then dropped, and the
				// flag records the failure.
				this.printService.setUp();
			}
			catch ( final Throwable ex ) {
				OlapLoggers.GENERAL.error( "Setup Print Service error (print cancelled)", ex );
				this.printService = null;
				this.printServiceSetupOnError = true;
			}
		}
	}

	private void setupHttpHandlers() throws CdException {
		if ( this.httpComponent != null ) {
			// Every optional component is passed as it is, null or not, so setupHandlers receives
			// the full set of what was enabled at construction.
			this.httpComponent.setupHandlers( this.runtime, this.configuration.getDirectories(), this.applicationContext, this.uxComponent, this.oauthCallbackComponent, this.xmlaComponent, this.reportingComponent, this.gviComponent, this.printComponent );
		}
	}

	private void setupGviServices() throws OlapConfigurationException {
		// Reads the GVI services section from the inherited configuration. A failure surfaces as
		// OlapConfigurationException from setUpServicesAndComponents.
		this.gviServiceManager.setup( this.configuration.getGviServicesConfiguration() );
	}

	@Override
	public void start( @Nullable final DorveFenServerListener listener, boolean setupLoadOnStartupSchemas ) throws Exception {
		OlapLoggers.GENERAL.info( "" );
		OlapLoggers.GENERAL.info( "Starting the dorveFen Server..." );
		OlapLoggers.GENERAL.info( "[JDBC] drivers registration started" );
		// Only lists the drivers that DriverManager currently has registered and visible to this
		// class loader. Nothing is registered here.
		Enumeration< Driver > drivers = DriverManager.getDrivers();
		while ( drivers.hasMoreElements() ) {
			final Driver driver = drivers.nextElement();
			OlapLoggers.GENERAL.info( "[JDBC] driver : " + driver.getClass().getName() );
		}
		OlapLoggers.GENERAL.info( "[JDBC] drivers registration completed" );
		// Each component is started before the listener hears about it, and HTTP starts before
		// XMLA. A start failure propagates before any later step runs.
		if ( this.httpComponent != null ) {
			this.httpComponent.start();
			if ( listener != null ) {
				listener.onHttpComponentStarted( this.httpComponent );
			}
		}
		if ( this.xmlaComponent != null ) {
			this.xmlaComponent.start();
			if ( listener != null ) {
				listener.onXmlaComponentStarted( this.xmlaComponent );
			}
		}
		OlapLixContent lixContent_ = getOlapEngineComponent().getLixContent();
		// setup schedulers ( for each tenant )
		if ( lixContent_.isSchedulerAvailable() ) {
			setupSchedulers();
		}
		OlapLoggers.GENERAL.info( "" );
		OlapLoggers.GENERAL.info( "dorveFen Server started & listening" );
		OlapLoggers.GENERAL.info( "" );
		// setup docs repository
		OlapLoggers.GENERAL.info( "[docs] dorveFen repository setup sequence started" );
		boolean reportServerAvailable_ = lixContent_.isReportServerAvailable();
		boolean docsRepositorySetupAtStartup_ = isDocsRepositorySetupAtStartup();
		OlapLoggers.GENERAL.info( "[docs]   docs available : " + reportServerAvailable_ );
		OlapLoggers.GENERAL.info( "[docs]   docs @ startup : " + docsRepositorySetupAtStartup_ );
		// The docs repository is set up at startup only when lixContent allows the report server
		// and the test-run system property is absent.
		if ( reportServerAvailable_ && docsRepositorySetupAtStartup_ ) {
			setupDocsRepositoryNow();
		}
		OlapLoggers.GENERAL.info( "[docs] dorveFen repository setup sequence completed" );
		OlapLoggers.GENERAL.info( "dorveFen loading schemas @ startup : " + setupLoadOnStartupSchemas );
		// Always called last. The flag decides inside setupLoadOnStartupSchemas whether anything
		// is loaded, and subclasses can override that hook.
		setupLoadOnStartupSchemas( listener, setupLoadOnStartupSchemas );
	}

	protected void setupLoadOnStartupSchemas( @Nullable final DorveFenServerListener listener, final boolean setupLoadOnStartupSchemas ) {
		if ( setupLoadOnStartupSchemas ) {
			// load on startup schemas
			setUpLoadOnStartupSchemas( listener );
		}
	}

	private boolean isDocsRepositorySetupAtStartup() {
		// Setting the property to any value, even an empty one, skips the docs repository setup,
		// because only its presence is tested.
		return System.getProperty( "dorveFen.dev.testRunMode" ) == null;
	}

	protected void setUpLoadOnStartupSchemas( @Nullable final DorveFenServerListener listener ) {
		// A listener can veto the load by returning false from onBeforeLoadOnStartupSchemas.
		// Without a listener the load always goes ahead.
		if ( listener != null && ! listener.onBeforeLoadOnStartupSchemas() ) {
			OlapLoggers.GENERAL.info( "dorveFen loading schemas @ startup : not required" );
			return;
		}
		OlapLoggers.GENERAL.info( "Fire load on startup schemas thread" );
		DorveFenEngineHelper.setUpLoadOnStartupSchemas( this, getOlapEngineComponent() );
	}

	@Override
	public GwtInfo submitAndWaitGwtRequestEx( final GwtQuery query__, final DorveFenEngineUserHelper sessionHelper__ ) {
		// A new request id is taken for each call, tagged as GWT and with the query's client UUID.
		// Its chatty and verbosity settings are derived from the query itself.
		final OlapRequestId requestId = OlapRequestId.next( OlapRequestType.GWT, query__.getClientUUID() );
		final OlapChattyRequest chattyRequest_ = DorveFenGwtServerRequest.isChattyRequest( query__ );
		final OlapRequestVerbosity verbosity_ = DorveFenGwtServerRequest.getVerbosity( query__ );
		final OlapRequestInfo requestInfo = new OlapRequestInfo( requestId, chattyRequest_, verbosity_ );
		// The started/done tracker calls bracket the whole call, and the done call sits in
		// finally. The tracker is therefore notified even when the reply is turned into an
		// exception.
		OlapRequestTracker.onInternalSubmitStarted( requestInfo );
		try {
			final DorveFenGwtServerRequest request = new DorveFenGwtServerRequest( requestId, query__ );
			final DorveFenGwtServerRequestContext requestContext = new DorveFenGwtServerRequestContext( sessionHelper__.getSessionContext(), request, sessionHelper__.getPermissions() );
			// processXyzRequest runs on the caller's thread here. The raw cast lets the reply be
			// treated as carrying a GwtInfo payload.
			final GwtReply< ? extends GwtInfo > reply = ( GwtReply ) this.gwtRequestProcessor.processXyzRequest( requestContext, request );
			// Exception and cancelled replies are logged and rethrown as RuntimeExceptions, so
			// callers only ever receive a real payload. setUpAuthenticationService and
			// setUpApplicationPermissions rely on this when they catch Exception.
			if ( reply instanceof GwtExceptionReply ) {
				GwtExceptionReply error_ = ( GwtExceptionReply ) reply;
				OlapLoggers.GENERAL.error( "Request processing error : " + error_.getInfo() );
				throw new RuntimeException( "internal request processing error" );
			}
			if ( reply instanceof GwtCancelledReply ) {
				OlapLoggers.GENERAL.error( "Request processing error : CANCELLED" );
				throw new RuntimeException( "Request processing error" );
			}
			return reply.getPayload();
		}
		finally {
			OlapRequestTracker.onInternalSubmitDone( requestInfo );
		}
	}

	@Override
	public GwtReply< ? extends GwtInfo > submitAndWaitGwtRequest( final DorveFenGwtServerRequest request__, final DorveFenGwtServerRequestContext requestContext__ ) {
		// Unlike submitAndWaitGwtRequestEx, this variant makes no tracker calls and no error
		// conversion. Exception and cancelled replies are returned to the caller unchanged.
		return ( GwtReply ) this.gwtRequestProcessor.processXyzRequest( requestContext__, request__ );
	}

	@Override
	public void fireGwtRequest( final GwtQuery query__, final DorveFenEngineUserHelper sessionHelper__ ) {
		final OlapRequestId requestId = OlapRequestId.next( OlapRequestType.GWT, query__.getClientUUID() );
		final OlapChattyRequest chattyRequest_ = DorveFenGwtServerRequest.isChattyRequest( query__ );
		final OlapRequestVerbosity verbosity_ = DorveFenGwtServerRequest.getVerbosity( query__ );
		final OlapRequestInfo requestInfo = new OlapRequestInfo( requestId, chattyRequest_, verbosity_ );
		// Only onInternalFired is reported, because the request finishes on another thread and no
		// matching done call is made here.
		OlapRequestTracker.onInternalFired( requestInfo );
		final DorveFenGwtServerRequest request = new DorveFenGwtServerRequest( requestId, query__ );
		final DorveFenGwtServerRequestContext requestContext = new DorveFenGwtServerRequestContext( sessionHelper__.getSessionContext(), request, sessionHelper__.getPermissions() );
		fireGwtRequest( request, requestContext );
	}

	private void fireGwtRequest( final DorveFenGwtServerRequest request__, final DorveFenGwtServerRequestContext requestContext__ ) {
		try {
			// Each fired request gets its own new thread named "internal-request-dispatcher". The
			// reply is discarded, and any RuntimeException raised during processing is only logged
			// as a warning.
			new Thread( new Runnable() {
				@Override
				public void run() {
					try {
						DorveFenAbstractMasterEngine.this.gwtRequestProcessor.processXyzRequest( requestContext__, request__ );
					}
					catch ( final RuntimeException ex ) {
						OlapLoggers.REQUESTS.warn( "Internal request unexpected error", ex );
					}
				}
			}, "internal-request-dispatcher" ).start();
		}
		catch ( final RuntimeException ex ) {
			// Catches a RuntimeException thrown while creating or starting the thread, so
			// fireGwtRequest does not throw RuntimeExceptions to its caller.
			OlapLoggers.REQUESTS.warn( "Internal request unexpected error", ex );
		}
	}

	@Override
	public void shutdown() {
		final DorveFenRequestStatusManager requestStatusManager = getRequestStatusManager();
		// The status manager is told first, before any component stops. The schedulers, the
		// authentication service and the listeners are then stopped, followed by the executor and
		// the background managers. super.shutdown runs last, after every component owned here has
		// been stopped.
		requestStatusManager.onShutdownStarted();
		if ( this.schedulerAlerts != null ) {
			this.schedulerAlerts.shutdownNow();
		}
		if ( this.schedulerSchemas != null ) {
			this.schedulerSchemas.shutdownNow();
		}
		if ( this.authenticationServiceWrapper != null ) {
			this.authenticationServiceWrapper.shutdownNow();
		}
		if ( this.httpComponent != null ) {
			this.httpComponent.stop();
		}
		if ( this.xmlaComponent != null ) {
			this.xmlaComponent.stop();
		}
		if ( this.taskExecutor != null ) {
			this.taskExecutor.shutdownNow();
		}
		if ( this.backupManager != null ) {
			this.backupManager.shutdownNow();
		}
		if ( this.cancellingRequestManager != null ) {
			this.cancellingRequestManager.shutdownNow();
		}
		if ( this.timeoutRequestManager != null ) {
			this.timeoutRequestManager.shutdownNow();
		}
		if ( this.houseKeeper != null ) {
			this.houseKeeper.shutdownNow();
		}
		// printService may already be null if setUpPrintService failed, in which case there is
		// nothing to stop.
		if ( this.printService != null ) {
			this.printService.shutdownNow();
		}
		if ( this.gviServiceManager != null ) {
			this.gviServiceManager.shutdownNow();
		}
		if ( this.bigBrother != null ) {
			this.bigBrother.shutdownNow();
		}
		super.shutdown();
	}

}
