/*
 * Lists every service known to the GviServiceManager as a name/status table. Each row's name cell
 * carries the same use case that UxServiceQuery builds for that service, so the row links to the
 * service's detail page and its actions. The reply as a whole is attached to the Services use
 * case.
 */
package rallemex.dorvefen.ux.admin.queries.services;

import rallemex.dorvefen.olap.service.GviService;
import rallemex.dorvefen.olap.service.manager.GviServiceManager;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxServicesQuery extends UxAdminQuery {
    @Nullable
    private final UxTableOptions tableOptions;

    protected UxServicesQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
        super(meta, requestId);

        this.tableOptions = tableOptions;
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        UxBabylonService babylon = queryContext.getUxBabylonService();
        // Options from the request take precedence; when they give no sort, rows sort by name
        // ascending.
        UxTableOptions options = UxTableOptions.extendWithMissings(
            tableOptions,
            UxTableOptions.create("name", UxTableSortType.asc)
        );

        UxTableHeaders header = UxTableHeaders.create(babylon, "name", "status");
        List<UxTableRow> rows = new ArrayList<>();

        GviServiceManager manager = queryContext.getGviServiceManager();

        Collection<GviService> services = manager.getServices();

        for (GviService service : services) {
            rows.add(createRow(queryContext, service));
        }

        UxTable table = UxTable.create(options, header, rows);

        return UxReply.success(new UxTableWithUseCasesReplyPayload(table));
    }

    /**
     * Builds one row of two cells in the header's order: the name with its use case, then the
     * status.
     */
    private static UxTableRow createRow(UxQueryContext context, GviService service) {
        UxBabylonService babylon = context.getUxBabylonService();
        String serviceName = service.getName();

        List<UxTableCell> cells = new ArrayList<>();

        UxUseCase useCase = UxServiceQueryMeta.createUseCase(context, serviceName, service);

        cells.add(new UxTableCell(serviceName, useCase));
        // Every listed service gets the same translated "loaded" text; no service state is
        // queried.
        cells.add(new UxTableCell(babylon.translate("loaded")));

        return new UxTableRow(cells);
    }

    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        reply.withUseCase(
            queryContext.getUseCase(UxAdminUseCaseName.Services)
        );
    }
}
