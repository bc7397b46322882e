package rallemex.dorvefen.server.request.request.common;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.request.DorveFenRequestReply;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.dorvefen.server.configuration.DorveFenServerProperties;
import rallemex.dorvefen.server.configuration.ai.DorveFenAIConfiguration;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * What a request sees while processed: its session, its engine request context (permissions,
 * locale, cancelling) and its reply.
 */
public abstract class DorveFenServerRequestContext<REQUEST extends DorveFenServerRequest, REPLY extends DorveFenRequestReply> implements IOlapCancellingContext {

	protected final DorveFenServerSessionContext sessionContext;
	protected final REQUEST request;
	protected final OlapEngineRequestContext olapEngineRequestContext;
	/**
	 * Taken when the context is built, so getIc3ElapsedMS counts from then, not from when the
	 * request arrived.
	 */
	private final long startedMS = System.currentTimeMillis();

	protected DorveFenServerRequestContext(DorveFenServerSessionContext sessionContext, REQUEST request) {
		// With no locale, the engine request context keeps the user's own role and locale.
		this(sessionContext, request, (Locale) null);
	}

	/**
	 * A non-null locale replaces the one of the user for this request.
	 */
	protected DorveFenServerRequestContext(DorveFenServerSessionContext sessionContext, REQUEST request, @Nullable Locale locale) {
		this.sessionContext = sessionContext;
		this.request = request;
		// Each request context opens its own engine request context on the session's engine
		// session, under the request's id.
		final OlapEngineRequestContext context = new OlapEngineRequestContext(sessionContext.getOlapEngineSessionContext(), request.getRequestId(), false);
		// With a locale, the same user role is impersonated, so only the locale changes.
		this.olapEngineRequestContext = locale != null ? context.impersonate(sessionContext.getUserRoleName(), locale) : context;
	}

	/**
	 * Runs the request with the permissions of the given role (e.g. internal requests).
	 */
	protected DorveFenServerRequestContext(DorveFenServerSessionContext sessionContext, REQUEST request, String roleName) {
		this.sessionContext = sessionContext;
		this.request = request;
		final OlapEngineRequestContext context = new OlapEngineRequestContext(sessionContext.getOlapEngineSessionContext(), request.getRequestId(), false);
		// The role changes while the locale of the session is kept.
		this.olapEngineRequestContext = context.impersonate(roleName, context.getLocale());
	}

	public abstract REPLY getRequestReply();

	@Nullable
	public DorveFenRequestReply getRequestReplyForCompletionStatus() {
		return getRequestReply();
	}

	public REQUEST getRequest() {
		return request;
	}

	public DorveFenServerSessionContext getSessionContext() {
		return sessionContext;
	}

	public DorveFenServerApplicationContext getApplicationContext() {
		return sessionContext.getApplicationContext();
	}

	public OlapEngineRequestContext getOlapEngineRequestContext() {
		return olapEngineRequestContext;
	}

	public OlapEngineComponent getOlapEngineComponent() {
		return olapEngineRequestContext.getOlapEngineComponent();
	}

	public OlapRuntimeContext asRuntimeContext() {
		return olapEngineRequestContext.asRuntimeContext();
	}

	public Logger getLogger() {
		return request.getLogger();
	}

	public OlapRequestId getRequestId() {
		return request.getRequestId();
	}

	public String getRequestClientUUID() {
		return request.getClientUUID();
	}

	/**
	 * Returns the same value as getRequestClientUUID.
	 */
	public String getIc3RequestId() {
		return request.getClientUUID();
	}

	public long getIc3ElapsedMS() {
		// E.g. a context built at 1,000 ms and called at 1,250 ms gives 250.
		return System.currentTimeMillis() - startedMS;
	}

	public String getUserName() {
		return olapEngineRequestContext.getUserName();
	}

	@Nullable
	public OlapTenant getUserTenant() {
		return olapEngineRequestContext.getUserTenant();
	}

	public boolean isAdministrator() {
		// Read from the user, whereas the report permissions below come from the application
		// permissions of the engine context.
		return olapEngineRequestContext.getUser().isAdministrator();
	}

	public boolean isDocAdministrator() {
		return olapEngineRequestContext.getApplicationPermissions().isReportDocManagementAdministratorEnabled();
	}

	public boolean isSessionLess() {
		return olapEngineRequestContext.isSessionLess();
	}

	public OlapRolePermissions getCurrentPermissions() {
		return olapEngineRequestContext.getCurrentPermissions();
	}

	public OlapRoleFlatDocsProfile getCurrentUserDocsPermissions() {
		// The docs permissions of the current role, which the role constructor may have
		// impersonated.
		return getCurrentPermissions().getDocsPermissions();
	}

	public boolean isReportLayersReader() {
		return olapEngineRequestContext.getApplicationPermissions().isReportDashboardLayersReaderEnabled();
	}

	public boolean isReportLayersWriter() {
		return olapEngineRequestContext.getApplicationPermissions().isReportDashboardLayersWriterEnabled();
	}

	public boolean isReportSnapshotWriter() {
		return olapEngineRequestContext.getApplicationPermissions().isReportDashboardSnapshotWriterEnabled();
	}

	public boolean isReportAppCreator() {
		return olapEngineRequestContext.getApplicationPermissions().isReportDashboardApplicationCreateEnabled();
	}

	public boolean isBackupLicensed() {
		return olapEngineRequestContext.isBackupLicensed();
	}

	public boolean isOfflineCubeLicensed() {
		return getLixContent().isOfflineCubesAvailable();
	}

	public DorveFenAIConfiguration getAIConfiguration() {
		return getApplicationContext().getAIConfiguration();
	}

	@Nullable
	public DorveFenPrintComponentConfiguration getPrintConfiguration() {
		return getApplicationContext().getConfiguration().getPrintConfiguration();
	}

	public OlapEngineSchemaDefFactoryHelper getDeployedSchemaDefFactoryHelper() {
		return getOlapEngineComponent().getDeployedSchemaDefFactoryHelper(asRuntimeContext());
	}

	public boolean isInCluster() {
		return olapEngineRequestContext.isInCluster();
	}

	public OlapBabylonService getBabylonService() {
		return olapEngineRequestContext.getBabylonService();
	}

	public OlapRequestNamesContext getNameContext() {
		return olapEngineRequestContext.getNameContext();
	}

	public Locale getLocaleForFormattingNumeric(@Nullable Locale locale) {
		return olapEngineRequestContext.getLocaleForFormattingNumeric(locale);
	}

	public DorveFenRequestStatusManager getRequestStatusManager() {
		return olapEngineRequestContext.getRequestStatusManager();
	}

	public DorveFenServerProperties getServerProperties() {
		return getApplicationContext().getConfiguration().getProperties();
	}

	@Nullable
	public DorveFenPrintService getPrintService() {
		return getApplicationContext().getPrintService();
	}

	private OlapLixContent getLixContent() {
		return getOlapEngineComponent().getLixContent();
	}

	public String getPoweredBy() {
		return getLixContent().getPoweredBy();
	}

	public boolean isReportServerLicensed() {
		return getLixContent().isReportServerAvailable();
	}

	public boolean isPrintServerLicensed() {
		return getLixContent().isPrintServerAvailable();
	}

	public boolean isDiscussionsLicensed() {
		return getLixContent().isDiscussionsAvailable();
	}

	@Override
	public boolean isCancelling() {
		// Cancelling when either the request or its engine context is flagged.
		return request.isCancelling() || olapEngineRequestContext.isCancelling();
	}

	@Override
	public void assertNotCancelling(String message) {
		// Both checks run, the engine context's first, so whichever fails first reports the
		// message.
		olapEngineRequestContext.assertNotCancelling(message);
		IOlapCancellingContext.super.assertNotCancelling(message);
	}
}
