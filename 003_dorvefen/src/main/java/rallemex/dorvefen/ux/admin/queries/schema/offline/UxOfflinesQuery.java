package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaFactoryInfo;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The offline snapshots of the deployed schemas: one row per schema and snapshot.
 */
public class UxOfflinesQuery extends UxAbstractSchemaQuery {

  protected UxOfflinesQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId, tableOptions);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    // Column names become the header keys passed to UxTableHeaders.create.
    UxTableHeaders header = UxTableHeaders.create(babylon, "schema", "offlineSnapshot");

    OlapEngineComponent engine = queryContext.getOlapEngineComponent();
    OlapRuntimeContext rContext = queryContext.asRuntimeContext();
    // Schemas are collected first so that the checked IOException of getOfflineSnapshotNames is
    // caught in the loop below, not inside the callback.
    List<OlapSchemaFactoryInfo> schemas = new ArrayList<>();
    engine.foreachSchemaFactoryInfo(rContext, schemas::add);

    List<UxTableRow> rows = new ArrayList<>();
    for (OlapSchemaFactoryInfo schema : schemas) {
      try {
        // Snapshots are looked up by the schema file name but shown with the schema name. A schema
        // without snapshots yields no row.
        for (String snapshot : engine.getOfflineSnapshotNames(rContext, schema.getFile().getName())) {
          List<UxTableCell> cells = new ArrayList<>();
          cells.add(new UxTableCell(schema.getName()));
          cells.add(new UxTableCell(snapshot));
          rows.add(new UxTableRow(cells));
        }
      } catch (IOException ex) {
        OlapLoggers.UX_REQUEST.error("[UX] offline snapshots of [" + schema.getName() + "]", ex);
        List<UxTableCell> cells = new ArrayList<>();
        cells.add(new UxTableCell(schema.getName()));
        cells.add(new UxTableCell(ex.getMessage()));
        rows.add(new UxTableRow(cells).withStyle(UxStyleLevel.ERROR));
      }
    }

    // Defaults fill only what the request options leave unset: sort by schema ascending, first
    // page sized to the row count.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "schema", UxTableSortType.asc, rows.size()));
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(null, table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Offlines));
  }
}
