/*
 * Abstract base for GVI requests. The data source parameters and client UUID are fixed at
 * construction, and optional per-request settings such as version, locale, timestamp, window and
 * widget ids, report UUID, audit path and the no-auto-cancel flag are set afterwards through
 * setters. Subclasses supply the schema, the write flag, a friendly name and execute, and may
 * override the defaults for kind, request type, monitoring, cell limit and timeout. Static helpers
 * build error responses and JSON string fragments through GviGoogleVizJsonHelper. The protected
 * helpers build repository and discussion contexts from a GviQueryContext using the version field,
 * so setVersion has to run before them for a version to apply.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.version.CdVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.requesthandler.reporting.OlapReportRepositoryRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.request.request.DorveFenRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.utils.GviGoogleVizJsonHelper;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import org.jetbrains.annotations.Nullable;

public abstract class GviQuery {

    protected final DataSourceParameters dsParameters;
    protected final String clientUUID;
    @Nullable
    protected CdVersion version;
    @Nullable
    protected String rootVersion;
    @Nullable
    private String locale;
    @Nullable
    private Long timestamp;
    @Nullable
    private String windowUid;
    @Nullable
    private String widgetUid;
    /**
     * Defaults to false until setNoAutoCancel is called.
     */
    private boolean noAutoCancel;
    @Nullable
    private String reportUUID;
    @Nullable
    private String auditReportPath;

    protected GviQuery(DataSourceParameters dsParameters, String clientUUID) {
        this.dsParameters = dsParameters;
        this.clientUUID = clientUUID;
    }

    /* factory */ public static GviResponse asError(DataSourceParameters dsParams, GviError error) {
        // This is the same as the three-argument form with no additional information.
        return asError(dsParams, error, null);
    }

    protected static GviResponse asError(DataSourceParameters dsParams, GviError error, @Nullable String additionalInformation) {
        // Every error built through these helpers is a GviGenericErrorResponse.
        return new GviGenericErrorResponse(dsParams, error, additionalInformation);
    }

    public static String key(String value) {
        return GviGoogleVizJsonHelper.key(value);
    }

    /**
     * Joins each value, quoted and escaped by the helper's str, with commas inside brackets. For
     * example, {"a", "b"} gives "[" + str("a") + "," + str("b") + "]", and an empty array gives
     * "[]".
     */
    public static String strArr(String[] values) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int ii = 0; ii < values.length; ii++) {
            String value = values[ii];
            if (ii > 0) {
                sb.append(",");
            }
            sb.append(GviGoogleVizJsonHelper.str(value));
        }
        sb.append("]");
        return sb.toString();
    }

    public static String str(@Nullable String value) {
        return GviGoogleVizJsonHelper.str(value);
    }

    public boolean isForMdxConsole() {
        return false;
    }

    public DorveFenRequestType getRequestType() {
        return DorveFenRequestType.OTHER;
    }

    public DataSourceParameters getDataSourceParameters() {
        return dsParameters;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    public String getTrackingInfo() {
        // The result looks like "OTHER (schema:none) SomeQuery <uuid>" when the defaults for kind
        // and schema apply.
        String kind = getKind().name();
        String schema = getSchema();
        String type = getClass().getSimpleName();
        String uuid = getClientUUID();
        return kind + " (" + (schema != null ? "schema:" + schema : "schema:none") + ") " + type + " " + uuid;
    }

    @Nullable
    public CdVersion getVersion() {
        return version;
    }

    public void setVersion(@Nullable CdVersion version) {
        this.version = version;
    }

    @Nullable
    public String getRootVersion() {
        return rootVersion;
    }

    public void setRootVersion(@Nullable String rootVersion) {
        this.rootVersion = rootVersion;
    }

    @Nullable
    public String getLocale() {
        return locale;
    }

    public void setLocale(@Nullable String locale) {
        this.locale = locale;
    }

    @Nullable
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(@Nullable Long timestamp) {
        this.timestamp = timestamp;
    }

    @Nullable
    public String getWindowUid() {
        return windowUid;
    }

    public void setWindowUid(@Nullable String windowUid) {
        this.windowUid = windowUid;
    }

    @Nullable
    public String getWidgetUid() {
        return widgetUid;
    }

    public void setWidgetUid(@Nullable String widgetUid) {
        this.widgetUid = widgetUid;
    }

    @Nullable
    public String getReportUUID() {
        return reportUUID;
    }

    public void setReportUUID(@Nullable String reportUUID) {
        this.reportUUID = reportUUID;
    }

    @Nullable
    public String getAuditReportPath() {
        return auditReportPath;
    }

    public void setAuditReportPath(@Nullable String auditReportPath) {
        this.auditReportPath = auditReportPath;
    }

    public boolean isNoAutoCancel() {
        return noAutoCancel;
    }

    public void setNoAutoCancel(boolean noAutoCancel) {
        this.noAutoCancel = noAutoCancel;
    }

    @Nullable
    public String getMdxForCancelReport() {
        // Null by default; subclasses may return MDX text to use when cancelling a report.
        return null;
    }

    @Nullable
    public abstract String getSchema();

    public abstract boolean isSchemaWrite();

    public String getInternalTypeName() {
        return getClass().getSimpleName();
    }

    /**
     * Defaults to OTHER, which also shows up in getTrackingInfo.
     */
    public GviQueryKind getKind() {
        return GviQueryKind.OTHER;
    }

    public abstract String getUserFriendlyTypeName();

    public boolean isMonitored() {
        return true;
    }

    public abstract GviResponse execute(GviQueryContext queryContext);

    protected IOlapDocsRequestContext createRepositoryContext(GviQueryContext queryContext) {
        DorveFenServerRequestContext serverRequestContext = queryContext.getDorveFenServerRequestContext();
        // The version set through setVersion is passed in as is (possibly null), along with a null
        // third argument.
        return new OlapReportRepositoryRequestContext(serverRequestContext, version, null);
    }

    protected OlapDocsRepository getDocsRepository(GviQueryContext queryContext) {
        DorveFenServerRequestContext serverRequestContext = queryContext.getDorveFenServerRequestContext();
        // The repository is looked up on the application context for this request's runtime
        // context.
        return serverRequestContext.getApplicationContext().getDocsRepository(queryContext.asRuntimeContext());
    }

    protected SbiDiscussionContext createDiscussionContext(GviQueryContext queryContext) {
        DorveFenServerRequestContext serverRequestContext = queryContext.getDorveFenServerRequestContext();
        // The docs context is built the same way as in createRepositoryContext and then paired
        // with the engine request context.
        OlapReportRepositoryRequestContext docsContext = new OlapReportRepositoryRequestContext(serverRequestContext, version, null);
        OlapEngineRequestContext engineRequestContext = serverRequestContext.getOlapEngineRequestContext();
        return new SbiDiscussionContext(docsContext, engineRequestContext);
    }

    protected SbiDiscussionManager getDiscussionManager(GviQueryContext queryContext) {
        DorveFenServerRequestContext serverRequestContext = queryContext.getDorveFenServerRequestContext();
        DorveFenServerApplicationContext applicationContext = serverRequestContext.getApplicationContext();
        // The manager is resolved per runtime context, like the docs repository.
        return applicationContext.getDiscussionManager(queryContext.asRuntimeContext());
    }

    @Nullable
    public Integer getCellCountMax() {
        return null;
    }

    @Nullable
    public Integer getTimeoutS() {
        return null;
    }

}
