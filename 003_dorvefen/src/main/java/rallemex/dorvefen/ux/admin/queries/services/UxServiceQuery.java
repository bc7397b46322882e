/*
 * Shows a single service as a two-column property table. executeQuery looks the service up by
 * name, then lists its name, its runtime class and each of its monitoring properties as rows. An
 * empty or unknown name yields SERVICE_UNKNOWN. The resolved service is kept in a field so that
 * attachUseCase can build the page's use case from it, including the service's actions.
 */
package rallemex.dorvefen.ux.admin.queries.services;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.service.GviService;
import rallemex.dorvefen.olap.service.manager.GviServiceManager;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class UxServiceQuery extends UxAdminQuery {
    @Nullable
    private final String serviceName;

    @Nullable
    private final UxTableOptions tableOptions;

    /**
     * Set only by executeQuery. attachUseCase reads it, and if it is still null there the use case
     * is built without actions.
     */
    @Nullable
    private GviService service;

    protected UxServiceQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String serviceName, @Nullable UxTableOptions tableOptions) {
        super(meta, requestId);

        this.serviceName = serviceName;
        this.tableOptions = tableOptions;
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        if (!CdStringUtils.isEmpty(serviceName)) {
            GviServiceManager manager = queryContext.getGviServiceManager();
            service = manager.lookupService(serviceName);
        }

        if (service == null) {
            return UxReply.error(queryContext, CdError.create(UxErrorCode.SERVICE_UNKNOWN, serviceName));
        }

        UxBabylonService babylon = queryContext.getUxBabylonService();
        // No defaults are supplied, so only the options sent with the request apply.
        UxTableOptions options = UxTableOptions.extendWithMissings(
            tableOptions,
            UxTableOptions.create()
        );

        UxTableHeaders header = UxTableHeaders.create(babylon, "property", "value");
        List<UxTableRow> rows = new ArrayList<>();

        // This row shows the requested name as given, not a name read back from the service.
        rows.add(UxTableRow.createAsPreValue("Name", serviceName));

        // Reports the concrete class of the resolved service, fully qualified with its package.
        String className = service.getClass().getName();

        rows.add(UxTableRow.createAsPreValue("Class", className));

        Map<String, String> properties = service.getMonitoringProperties();

        // These rows follow the map's own iteration order and come after the two fixed rows.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            rows.add(UxTableRow.createAsPreValue(entry.getKey(), entry.getValue()));
        }

        UxTable table = UxTable.create(options, header, rows);

        return UxReply.success(new UxPropertyTableReplyPayload(table));
    }

    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        reply.withUseCase(UxServiceQueryMeta.createUseCase(queryContext, serviceName, service));
    }
}
