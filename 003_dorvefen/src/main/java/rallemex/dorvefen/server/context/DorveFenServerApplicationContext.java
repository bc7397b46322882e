package rallemex.dorvefen.server.context;

import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.configuration.component.plugins.OlapConfPluginClassProcessor;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.directories.OlapDirectoriesConfiguration;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapRepositoryManager;
import rallemex.dorvefen.gwt.server.reporting.repository.docs.OlapDocsActualRepository;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.mdx.OlapMdxAuditManager;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.authentication.DorveFenAuthenticationServiceConfiguration;
import rallemex.dorvefen.server.common.DorveFenGarbageCollectorActivity;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.configuration.ai.DorveFenAIConfiguration;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.request.processor.gvi.DorveFenGviRequestProcessor;
import rallemex.dorvefen.server.request.processor.gwt.DorveFenGwtRequestProcessor;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintRequestProcessor;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.xmla.DorveFenXmlaRequestProcessor;
import rallemex.dorvefen.ux.processor.UxRequestProcessor;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;

import org.jetbrains.annotations.Nullable;

/**
 * What the servlets, filters and request handlers see of the running server (engine, services,
 * processors, configuration).
 */
public class DorveFenServerApplicationContext {

	/**
	 * Servlet context attribute key under which the context is stored and looked up by
	 * getApplicationContext().
	 */
	public static final String ATTRIBUTE = "dorveFenServer.applicationContext";

	private final DorveFenEngine engine;
	/**
	 * Requests currently held open by schema data update long polling; each incr must be paired
	 * with one decr, even on failure, or the count drifts.
	 */
	private final AtomicInteger schemaDataUpdateLongPollingRequestCount = new AtomicInteger();

	public DorveFenServerApplicationContext(DorveFenEngine engine) {
		this.engine = engine;
	}

	/**
	 * The application context the HTTP component puts in the servlet context.
	 */
	public static DorveFenServerApplicationContext getApplicationContext(ServletContext servletContext) {
		// Throws DorveFenServerSessionException rather than returning null when the attribute is
		// missing; an attribute of another type throws ClassCastException.
		final DorveFenServerApplicationContext context = (DorveFenServerApplicationContext) servletContext.getAttribute(ATTRIBUTE);
		if (context == null) {
			throw new DorveFenServerSessionException("missing server application context");
		}
		return context;
	}

	public OlapTenantManager getTenantManager() {
		return engine.getTenantManager();
	}

	public DorveFenEngine getEngine() {
		return engine;
	}

	public DorveFenServerConfiguration getConfiguration() {
		return engine.getConfiguration();
	}

	public OlapRuntime getRuntime() {
		return engine.getRuntime();
	}

	/**
	 * The engine's directories, as opposed to getDirectoriesConfiguration(), which is read from
	 * the configuration.
	 */
	public OlapDirectories getDirectories__() {
		return engine.getDirectories();
	}

	public OlapDirectoriesConfiguration getDirectoriesConfiguration() {
		return getConfiguration().getDirectories();
	}

	public DorveFenAIConfiguration getAIConfiguration() {
		return getConfiguration().getAIConfiguration();
	}

	public OlapEngineApplicationContext getOlapEngineApplicationContext() {
		return engine.getOlapEngineApplicationContext();
	}

	public OlapEngineComponent getOlapEngineComponent() {
		return engine.getOlapEngineComponent();
	}

	public Locale getOlapEngineLocale() {
		return getOlapEngineComponent().getLocale();
	}

	public boolean isWithMultiTenant() {
		return getOlapEngineApplicationContext().isWithMultiTenant();
	}

	public OlapCacheManager getCacheManager() {
		return getOlapEngineApplicationContext().getCacheManager();
	}

	public IOlapPermissionsService getRolePermissionsService() {
		return getOlapEngineApplicationContext().getAuthorizationService();
	}

	public IOlapAuthenticationService getAuthenticationService() {
		return engine.getAuthenticationService();
	}

	public void setAuthenticationService(IOlapAuthenticationService authenticationService) {
		engine.setAuthenticationService(authenticationService);
	}

	/**
	 * The class of the configured service: a class of a plugin first, else one of the class path.
	 */
	public Class<?> getAuthenticationServiceClass(DorveFenAuthenticationServiceConfiguration configuration) throws ClassNotFoundException {
		return getOlapEngineComponent().getAuthenticationServiceClass(configuration.getServiceClass());
	}

	public int getAuthUserCount() {
		return getAuthenticationService().getUserNames().size();
	}

	public String getUserRevision() {
		// The revision number as text, e.g. 7 gives "7".
		return "" + getAuthenticationService().getRevisionNumber();
	}

	public DorveFenRequestStatusManager getRequestStatusManager() {
		return engine.getRequestStatusManager();
	}

	public DorveFenGwtRequestProcessor getGwtRequestProcessor() {
		return engine.getGwtRequestProcessor();
	}

	public UxRequestProcessor getUxRequestProcessor() {
		return engine.getUxRequestProcessor();
	}

	public DorveFenGviRequestProcessor getGviRequestProcessor() {
		return engine.getGviRequestProcessor();
	}

	public DorveFenPrintRequestProcessor getPrintRequestProcessor() {
		return engine.getPrintRequestProcessor();
	}

	public DorveFenXmlaRequestProcessor getXmlaRequestProcessor() {
		return engine.getXmlaRequestProcessor();
	}

	public XmlaServerProxy getXmlaServerProxy() {
		return engine.getXmlaServerProxy();
	}

	@Nullable
	public DorveFenPrintService getPrintService() {
		return engine.getPrintService();
	}

	public boolean isUxActive() {
		return engine.isUxActive();
	}

	/**
	 * T is not checked: a wrong type fails with ClassCastException where the caller uses the
	 * value, and the result may be null.
	 */
	@Nullable
	public <T> T getServletContextAttribute(String name) {
		return engine.getServletContextAttribute(name);
	}

	public int getHttpMaxFormContentSize() {
		return engine.getHttpMaxFormContentSize();
	}

	public int getHttpSessionCount() {
		return engine.getHttpSessionCount();
	}

	public int getXmlaSessionCount() {
		return engine.getXmlaSessionCount();
	}

	/**
	 * May be null; whether all data sources are licensed is read at each call and passed on.
	 */
	@Nullable
	public OlapConfPluginClassProcessor createUiModelConverterPluginClassProcessor() {
		return engine.createUiModelConverterPluginClassProcessor(getOlapEngineApplicationContext().isAllDataSourcesLicensed());
	}

	@Nullable
	public OlapConfPluginClassProcessor createUxModelPluginClassProcessor() {
		return engine.createUxModelPluginClassProcessor(getOlapEngineApplicationContext().isAllDataSourcesLicensed());
	}

	public OlapRepositoryManager getRepositoryManager() {
		return engine.getRepositoryManager();
	}

	public OlapDocsActualRepository getDocsRepository(OlapRuntimeContext context) {
		// Each call resolves the repository for the given context; nothing is cached here.
		return getRepositoryManager().getDocsRepository(context);
	}

	public SbiDiscussionManager getDiscussionManager(OlapRuntimeContext context) {
		return getRepositoryManager().getDiscussionManager(context);
	}

	/**
	 * The engine's: the statements it executes are told to its listeners.
	 */
	public OlapMdxAuditManager getMdxAuditManager() {
		return getOlapEngineComponent().getMdxAuditManager();
	}

	public void incrSchemaDataUpdateLongPollingRequest() {
		schemaDataUpdateLongPollingRequestCount.incrementAndGet();
	}

	public void decrSchemaDataUpdateLongPollingRequest() {
		schemaDataUpdateLongPollingRequestCount.decrementAndGet();
	}

	public int getSchemaDataUpdateLongPollingRequestCount() {
		return schemaDataUpdateLongPollingRequestCount.get();
	}

	/**
	 * A new list each call with the counts and times at that moment; a collector that does not
	 * report them gives -1.
	 */
	public List<DorveFenGarbageCollectorActivity> getGcActivities() {
		final List<DorveFenGarbageCollectorActivity> activities = new ArrayList<>();
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			activities.add(new DorveFenGarbageCollectorActivity(bean.getName(), bean.getCollectionCount(), bean.getCollectionTime()));
		}
		return activities;
	}
}
