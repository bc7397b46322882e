/*
 * Recomputes a schema's statistics on demand and turns them into display rows for the monitoring
 * UI. handleImpl answers with a model built by the single-boolean constructor with true when the
 * request has no schema or the engine returns no statistics. Otherwise setupStatistics builds two
 * rows whose labels are translated through the babylon service: a formatted memory footprint, then
 * an HTML block of the printed statistics. setupStatistics is public and static, so it can be used
 * without a handler instance.
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.common.utils.CdSizeUtils;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtRefreshSchemaStatisticsQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.SchemaDetailsModel;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStats;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

public class GwtRefreshSchemaStatisticsQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtRefreshSchemaStatisticsQuery, SchemaDetailsModel> {

    @Override
    protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new AssertProcessor<GwtRefreshSchemaStatisticsQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext dorveFenServerRequestContext, GwtRefreshSchemaStatisticsQuery serverRequest, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
                permissions.assertMonitoringSchemasEnabled();
            }
        };
    }

    @Override
    protected SchemaDetailsModel handleImpl(DorveFenGwtServerRequestContext requestContext, GwtRefreshSchemaStatisticsQuery request) {
        final OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();
        final String schema = request.getSchema();
        // With no schema name, no refresh is attempted.
        if (schema == null) {
            return new SchemaDetailsModel(true);
        }
        // The refresh runs on every request, so each call recomputes the statistics rather than
        // reading earlier values.
        final OlapSchemaStats stats = olapEngineRequestContext.refreshSchemaStatistics(schema);
        // Null statistics give the same reply as a missing schema name, so the caller cannot tell
        // the two cases apart.
        if (stats == null) {
            return new SchemaDetailsModel(true);
        }
        final OlapBabylonService babylon = requestContext.getBabylonService();
        final List<SchemaDetailsModel.Stat> statistics = setupStatistics(babylon, stats);
        return new SchemaDetailsModel(schema, statistics);
    }

    /**
     * Null statistics give an empty list. Otherwise the list holds exactly two rows, in a fixed
     * order: footprint first, then the HTML block.
     */
    public static List<SchemaDetailsModel.Stat> setupStatistics(OlapBabylonService babylon, final @Nullable OlapSchemaStats statistics) {
        final List<SchemaDetailsModel.Stat> stats = new ArrayList<SchemaDetailsModel.Stat>();
        if (statistics != null) {
            addRefreshStat(stats, babylon.translate("statsMemoryFootprint"), CdSizeUtils.format(statistics.getTotalRamSize()));
            final String info = statistics.print(true);
            // Only the printed statistics are escaped, so text such as "a<b" becomes "a&lt;b"
            // inside pre, while the wrapper div and pre tags stay raw markup. The pre element
            // keeps the line breaks of the printed text.
            final String infoHtml = "<div class='ic-detailed-stats'><pre>" + StringEscapeUtils.escapeHtml(info) + "</pre></div>";
            addHtmlStat(stats, babylon.translate("stats"), infoHtml);
        }
        return stats;
    }

    /**
     * Refresh rows and HTML rows differ only in the two boolean flags passed to Stat, which are
     * set in opposite ways.
     */
    private static void addRefreshStat(List<SchemaDetailsModel.Stat> stats, String name, String value) {
        stats.add(new SchemaDetailsModel.Stat(name, value, false, true));
    }

    private static void addHtmlStat(List<SchemaDetailsModel.Stat> stats, String name, String value) {
        stats.add(new SchemaDetailsModel.Stat(name, value, true, false));
    }
}
