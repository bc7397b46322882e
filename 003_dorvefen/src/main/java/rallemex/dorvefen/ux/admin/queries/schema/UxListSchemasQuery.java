package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Every deployed schema with its group, file and status (loaded, loading or unloaded); meant for
 * the REST API.
 */
public class UxListSchemasQuery extends UxAbstractSchemaQuery {

  protected UxListSchemasQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId, tableOptions);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "group", "schema", "schemaFile", "schemaStatus");

    OlapEngineComponent engine = queryContext.getOlapEngineComponent();
    OlapRuntimeContext rContext = queryContext.asRuntimeContext();
    // Rows are filled in the callback, so the list is complete only after foreachSchemaFactoryInfo
    // returns. The default options use its final size.
    List<UxTableRow> rows = new ArrayList<>();
    engine.foreachSchemaFactoryInfo(rContext, info -> {
      // Loading is tested before loaded, so a schema that is both loading and loaded shows
      // LOADING.
      UxSchemaStatus status = engine.isSchemaLoading(rContext, info.getFile()) ? UxSchemaStatus.LOADING
          : engine.isSchemaLoaded(rContext, info.getFile()) ? UxSchemaStatus.LOADED : UxSchemaStatus.UNLOADED;
      List<UxTableCell> cells = new ArrayList<>();
      cells.add(new UxTableCell(info.getGroup()));
      cells.add(new UxTableCell(info.getName()));
      cells.add(new UxTableCell(info.getFile().getName()));
      // The cell shows the enum name and keeps the enum itself as its value.
      cells.add(new UxTableCell(status.name()).withValue_(status));
      rows.add(new UxTableRow(cells));
      return true;
    });

    // Client options win; the defaults fill what is missing: first page, sorted by schema
    // ascending, with rows.size() as the count. For example, 12 schemas and no client options give
    // the first page of 12 rows sorted by schema.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "schema", UxTableSortType.asc, rows.size()));
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(null, table));
  }
}
