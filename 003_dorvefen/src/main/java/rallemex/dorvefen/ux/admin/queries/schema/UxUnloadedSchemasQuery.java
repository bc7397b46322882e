package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaFactoryInfo;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.filter.UxFilterMeta;
import rallemex.dorvefen.ux.common.filter.UxFilterMetas;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableMeta;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableRowSearcher;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The deployed schemas that are neither loaded nor loading, with the errors of their latest load;
 * with invalidOnly, only those whose latest load failed.
 */
public class UxUnloadedSchemasQuery extends UxAbstractSchemaQuery {

  /**
   * With invalidOnly, only schemas with latest errors are kept, and the use case becomes
   * InvalidSchemas instead of UnloadedSchemas.
   */
  private final boolean invalidOnly;

  protected UxUnloadedSchemasQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions, boolean invalidOnly) {
    super(meta, requestId, tableOptions);
    this.invalidOnly = invalidOnly;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "group", "schema", "schemaFile", "schemaStatus");

    // Filters select on group and schema name; the searcher matches free text against the same two
    // fields.
    UxFilterMetas filterMetas = new UxFilterMetas(
        new UxFilterMeta<>("group", babylon.translate("filterSchemaGroup"), OlapSchemaFactoryInfo::getGroup),
        new UxFilterMeta<>("schema", babylon.translate("filterSchemaName"), OlapSchemaFactoryInfo::getName));

    UxTableRowSearcher searcher = new UxTableRowSearcher<OlapSchemaFactoryInfo>() {
      @Override
      public boolean isAccepting(OlapSchemaFactoryInfo row, String searchText) {
        return isContaining(searchText, row.getName(), row.getGroup());
      }
    };

    OlapEngineComponent engine = queryContext.getOlapEngineComponent();
    OlapRuntimeContext rContext = queryContext.asRuntimeContext();
    List<OlapSchemaFactoryInfo> unloaded = new ArrayList<>();
    // A schema counts as unloaded only when it is neither loaded nor loading. invalidOnly
    // additionally requires latest errors for it.
    engine.foreachSchemaFactoryInfo(rContext, info -> {
      if (!engine.isSchemaLoaded(rContext, info.getFile()) && !engine.isSchemaLoading(rContext, info.getFile())
          && (!invalidOnly || getLatestErrors(queryContext, info.getName(), info.getFile()) != null)) {
        unloaded.add(info);
      }
      return true;
    });
    // Search and filters run before the defaults are built, so the row count given there is that
    // of the filtered list.
    List<OlapSchemaFactoryInfo> schemas = filter(tableOptions, searcher, filterMetas, unloaded);

    // Options sent with the request win. Missing ones default to the first page, sorted by schema
    // ascending.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "schema", UxTableSortType.asc, schemas.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (OlapSchemaFactoryInfo schema : schemas) {
      // Errors are looked up again per row. A row with errors shows INVALID, error style and the
      // errors as tooltip; otherwise it shows UNLOADED with no style or tooltip.
      String errors = getLatestErrors(queryContext, schema.getName(), schema.getFile());
      List<UxTableCell> cells = new ArrayList<>();
      cells.add(new UxTableCell(schema.getGroup()));
      cells.add(new UxTableCell(schema.getName()));
      cells.add(new UxTableCell(schema.getFile().getName()));
      cells.add(new UxTableCell(babylon.translateEnum(UxSchemaStatus.class,
          (errors != null ? UxSchemaStatus.INVALID : UxSchemaStatus.UNLOADED).name())));
      rows.add(new UxTableRow(cells).withStyle(errors != null ? UxStyleLevel.ERROR : null).withTooltip(errors));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, filterMetas), table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(invalidOnly ? UxAdminUseCaseName.InvalidSchemas : UxAdminUseCaseName.UnloadedSchemas));
  }
}
