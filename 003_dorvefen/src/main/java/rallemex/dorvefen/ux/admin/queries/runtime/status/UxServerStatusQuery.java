/*
 * Gathers a snapshot of server health into an ordered property/value table: license expiry,
 * versions, operating system and JVM memory, garbage collection, session and user counts, AI
 * settings, loaded schemas and MDX executor profile counts. Each entry is put into a LinkedHashMap
 * whose insertion order becomes the row order. Most keys are human labels for the UI but camelCase
 * identifiers when the query serves the REST API. The finished table is returned either as a
 * property-table payload or, when download is set, as a CSV attachment. The dashboards version
 * comes from a helper that turns any runtime failure into null.
 */
package rallemex.dorvefen.ux.admin.queries.runtime.status;

import rallemex.common.utils.CdOperatingSystemUtils;
import rallemex.common.utils.CdOsUtils;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.docs.OlapDocsActualRepository;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutorsManager;
import rallemex.dorvefen.olap.eval.evaluator.monitoring.OlapMdxExecutorMonitoring;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.util.OlapOOM;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.runtime.OlapRuntimeDashboardsVersion;
import rallemex.dorvefen.server.common.DorveFenGarbageCollectorActivity;
import rallemex.dorvefen.server.configuration.ai.DorveFenAIConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.version.DorveFenServerVersion;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class UxServerStatusQuery extends UxAdminQuery {

    /**
     * May be null; it is merged with freshly created default options before use.
     */
    @Nullable
    private final UxTableOptions tableOptions;
    /**
     * When true the reply is a CSV file instead of a table payload, and the caller's table options
     * are not applied.
     */
    private final boolean download;

    protected UxServerStatusQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions, boolean download) {
        super(meta, requestId);
        this.tableOptions = tableOptions;
        this.download = download;
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        DorveFenServerApplicationContext appContext = queryContext.getApplicationContext();
        UxBabylonService babylon = queryContext.getUxBabylonService();
        boolean isForRestApi = queryContext.isForRestApi();

        UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions, UxTableOptions.create());

        UxTableHeaders header = UxTableHeaders.create( babylon, "property", "value");

        // Insertion order is the display order, so moving a put moves its row. Putting an existing
        // key again replaces the value but keeps the row in its first position.
        LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

        // The out-of-memory row comes first and exists only while the OOM flag is set; its value
        // is translated even for the REST API.
        if (OlapOOM.oom) {
            values.put(!isForRestApi ? "Out of Memory" : "oom", babylon.translate("oom"));
        }

        if (queryContext.isPrintServerSetupOnError()) {
            values.put(!isForRestApi ? "Print Server Setup on Error" : "printServerSetupOnError", "true");
        }

        values.put(!isForRestApi ? "PID" : "pid", "" + ManagementFactory.getRuntimeMXBean().getPid());

        OlapEngineApplicationContext engineAppContext = appContext.getOlapEngineApplicationContext();
        OlapEngineComponent engineComponent = engineAppContext.getOlapEngineComponent();
        OlapLixContent lix = engineComponent.getLixContent();
        Date expiry = lix.getNotAfter();
        // A null expiry date is reported as a perpetual license rather than left out.
        if (expiry != null) {
            values.put(!isForRestApi ? "License Valid Until" : "licValidUntil", expiry.toString());
        } else {
            values.put(!isForRestApi ? "License Valid Until" : "licValidUntil", "perpetual");
        }

        values.put(!isForRestApi ? "dorveFen Server Version" : "dorveFenServerVersion", DorveFenServerVersion.get().toString());

        // When reporting is not active the repository is not queried at all. An inactive module
        // and a missing or failing version lookup give two distinct messages, which are translated
        // only for the UI.
        if (OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE) {
            String version = createDashboardsVersion(queryContext);
            if (version != null) {
                values.put(!isForRestApi ? "dorveFen Dashboards Version" : "dorveFenDashboardsVersion", version);
            } else {
                values.put(!isForRestApi ? "dorveFen Dashboards Version" : "dorveFenDashboardsVersion", !isForRestApi ? babylon.translate("dashboardsAppNotAvailable") : "dashboardsAppNotAvailable");
            }
        } else {
            values.put(!isForRestApi ? "dorveFen Dashboards Version" : "dorveFenDashboardsVersion", !isForRestApi ? babylon.translate("dashboardsAppNotActivated") : "dashboardsAppNotActivated");
        }

        values.put(!isForRestApi ? "Server OS" : "os", CdOsUtils.getOsName());
        values.put(!isForRestApi ? "Server Current Time" : "currentTime", "" + UxUtils.formatTimeServer(babylon, new Date()));
        values.put(!isForRestApi ? "Server Available Processors" : "availableProcessors",  "" + CdSystemUtils.availableProcessors());

        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        // The platform bean returns a negative value when the load average is unavailable, and
        // that value is shown as is.
        double systemLoad = osBean.getSystemLoadAverage();
        values.put(!isForRestApi ? "System Load" : "systemLoad", "" + systemLoad);

        long totalPhysicalMemory = CdOperatingSystemUtils.getTotalPhysicalMemorySize();
        // -1 marks a size the OS utilities could not obtain. Such memory rows are left out of the
        // table rather than showing -1.
        if (totalPhysicalMemory != -1L) {
            values.put(!isForRestApi ? "Server Total Physical Memory" : "totalPhysicalMemory", "" + CdSizeUtils.format(totalPhysicalMemory));
        }

        long freePhysicalMemory = CdOperatingSystemUtils.getFreePhysicalMemorySize();
        if (freePhysicalMemory != -1L) {
            values.put(!isForRestApi ? "Server Free Physical Memory" : "freePhysicalMemory", "" + CdSizeUtils.format(freePhysicalMemory));
        }

        long totalSwapMemory = CdOperatingSystemUtils.getTotalSwapSpaceSize();
        if (totalSwapMemory != -1L) {
            values.put(!isForRestApi ? "Server Total Swap Memory" : "totalSwapMemory", "" + CdSizeUtils.format(totalSwapMemory));
        }

        long freeSwapMemory = CdOperatingSystemUtils.getFreeSwapSpaceSize();
        if (freeSwapMemory != -1L) {
            values.put(!isForRestApi ? "Server Free Swap Memory" : "freeSwapMemory", "" + CdSizeUtils.format(freeSwapMemory));
        }

        values.put(!isForRestApi ? "Unmap Supported" : "unmapSupported", "" + CdSystemUtils.UNMAP_SUPPORTED);
        values.put(!isForRestApi ? "Unmap Activated" : "unmapActivated", "" + CdSystemUtils.UNMAP_ACTIVATED);

        RuntimeMXBean rtBean = ManagementFactory.getRuntimeMXBean();
        values.put(!isForRestApi ? "dorveFen Startup Time" : "startupTime", "" + new Date(rtBean.getStartTime()));
        values.put(!isForRestApi ? "dorveFen Uptime" : "uptime", "" + CdTimeUtils.formatMillis(null, " ", rtBean.getUptime()));

        // These three figures describe the JVM heap as seen by Runtime, unlike the physical and
        // swap rows above, which describe the whole machine.
        values.put(!isForRestApi ? "dorveFen Maximum Memory" : "maxMemory", "" + CdSizeUtils.format(Runtime.getRuntime().maxMemory()));
        values.put(!isForRestApi ? "dorveFen Total Memory" : "totalMemory", "" + CdSizeUtils.format(Runtime.getRuntime().totalMemory()));
        values.put(!isForRestApi ? "dorveFen Free Memory" : "freeMemory", "" + CdSizeUtils.format(Runtime.getRuntime().freeMemory()));

        // Adds one row per collector, keyed by its name with no REST variant. The value is the
        // collection count followed by the total collection time in brackets; for example, a
        // collector with 12 collections adds a row whose value starts with 12.
        List<DorveFenGarbageCollectorActivity> garbageCollectorActivities = appContext.getGcActivities();
        for (DorveFenGarbageCollectorActivity activity : garbageCollectorActivities) {
            values.put("GC: " + activity.getName(), activity.getCount() + " ( " + CdTimeUtils.formatMillis(activity.getTotalTimeMS()) + " )");
        }

        // The four session counts come from different registries: the application context for HTTP
        // and XMLA, the cache manager (the same one the logout query resolves ids in), and the
        // cluster engine for MDX.
        int httpSessionCount = appContext.getHttpSessionCount();
        int xmlaSessionCount = appContext.getXmlaSessionCount();

        OlapCacheManager cacheManager = appContext.getCacheManager();
        int dorveFenSessionCount = cacheManager.getSessionCount();

        M_LocalCluster cluster = appContext.getOlapEngineApplicationContext().getCluster();
        N_OlapEngine engine = cluster.getEngine();
        int mdxSessionCount = engine.getMdxSessionCount();

        values.put(!isForRestApi ? "dorveFen Sessions (HTTP)" : "sessionsHTTP", "" + httpSessionCount);
        values.put(!isForRestApi ? "dorveFen Sessions (XMLA)" : "sessionsXMLA", "" + xmlaSessionCount);
        values.put(!isForRestApi ? "dorveFen Sessions (MDX)" : "sessionsMDX", "" + mdxSessionCount);
        values.put(!isForRestApi ? "dorveFen Sessions (ic3)" : "sessionsIC3", "" + dorveFenSessionCount);

        int dorveFenUserCount = appContext.getAuthUserCount();
        values.put(!isForRestApi ? "dorveFen Users" : "users", "" + dorveFenUserCount);

        DorveFenAIConfiguration ai = appContext.getAIConfiguration();
        values.put(!isForRestApi ? "AI" : "ai", "" + ai.isActive());
        // Timeout and model rows appear only when AI is active, so the number of rows varies with
        // configuration.
        if (ai.isActive()) {
            values.put(!isForRestApi ? "AI Request Timeout (Sec.)" : "aiRequestTimeoutS", "" + ai.getRequestTimeoutS());
            values.put(!isForRestApi ? "AI Model" : "aiModel", ai.getModel());
        }

        OlapEngineApplicationContext olapAppContext = appContext.getOlapEngineApplicationContext();
        // Counting loaded schemas needs the runtime view of this query's context.
        int loadedSchemaCount = olapAppContext.getLoadedSchemaCount(queryContext.asRuntimeContext());
        values.put(!isForRestApi ? "Loaded Schema Count" : "loadedSchemaCount", "" + loadedSchemaCount);

        int schemaDataUpdateLongPollingRequestCount = appContext.getSchemaDataUpdateLongPollingRequestCount();
        values.put(!isForRestApi ? "Schema Data Update Long Polling Count" : "schemaDataUpdateLongPollingRequestCount", "" + schemaDataUpdateLongPollingRequestCount);

        OlapMdxExecutorsManager mdxExecutorManager = olapAppContext.getMdxExecutorsManager();
        OlapMdxExecutorMonitoring mdxMonitoring = mdxExecutorManager.getMonitoring();

        // Both executor profile maps add one row per entry, keyed by a fixed prefix plus the
        // profile name, in whatever order the map iterates. The distinct cells and extra prefixes
        // keep identically named profiles from overwriting each other.
        Map<String, Long> executorCounts = mdxMonitoring.getProfileCellExecutorCounts();
        for (Map.Entry<String, Long> entry : executorCounts.entrySet()) {
            String name = entry.getKey();
            Long count = entry.getValue();

            values.put("MDX (cells) execution profile: " + name, "" + count);
        }

        Map<String, Long> extraExecutorCounts = mdxMonitoring.getProfileExtraExecutorCounts();
        for (Map.Entry<String, Long> entry : extraExecutorCounts.entrySet()) {
            String name = entry.getKey();
            Long count = entry.getValue();

            values.put("MDX (extra) execution profile: " + name, "" + count);
        }

        List<UxTableRow> rows = new ArrayList<UxTableRow>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            String text = entry.getValue();

            rows.add(UxTableRow.createAsPreValue(key, text));
        }

        // The download case builds the table with null options, so the caller's options only shape
        // the on-screen table.
        UxTable table = UxTable.create(!download ? options : null, header, rows);

        if (download) {
            // The CSV content is produced by the table through the query context and sent under
            // the fixed name ic3-server-status.csv.
            return new UxAttachmentReply(table.asFileWrapper(queryContext), "ic3-server-status.csv");
        } else {
            return UxReply.success(new UxPropertyTableReplyPayload(table));
        }
    }

    /**
     * Returns the dashboards version with its timestamp. It returns null when the repository
     * reports no version or when any step throws a runtime exception, which is logged with its
     * stack trace. The caller turns null into a not-available message.
     */
    @Nullable
    private static String createDashboardsVersion(UxQueryContext queryContext) {
        try {            
            OlapDocsActualRepository repository = queryContext.getDocsRepository();
            IOlapDocsRequestContext repReqCtxt = queryContext.createRepositoryContext();

            OlapRuntimeDashboardsVersion reportingVersion = repository.getDashboardsVersion(repReqCtxt);
            if (reportingVersion == null) {
                return null;
            }

            return reportingVersion.getVersionWithTimestampEx();
        } catch (RuntimeException ignored) {
            OlapLoggers.UX_REQUEST.warn("[UX] could not retrieve reporting version", ignored);
            return null;
        }
    }

    /**
     * Tags payload replies with the server status use case.
     */
    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.ServerStatus));
    }

}
