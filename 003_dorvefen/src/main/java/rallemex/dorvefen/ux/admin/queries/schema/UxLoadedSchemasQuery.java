/*
 * Builds the admin table of schemas known to the engine. executeQuery defines six columns, group
 * and name filters and a text searcher, and narrows the engine's schema information list with
 * them. It then fills in default paging and sorting and turns each remaining schema into a row
 * through createRow. createRow adds its cells in the header order and reads RAM statistics,
 * loading state and latest errors for each schema. The reply carries the table and its metadata,
 * and attachUseCase adds the loaded-schemas use case.
 */
package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.common.utils.CdSizeUtils;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStats;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.filter.UxFilterMeta;
import rallemex.dorvefen.ux.common.filter.UxFilterMetas;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.style.UxStylePresentation;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableMeta;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableRowSearcher;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxLoadedSchemasQuery extends UxAbstractSchemaQuery {

  protected UxLoadedSchemasQuery(
      UxQueryMeta meta,
      OlapRequestId requestId,
      @Nullable UxTableOptions tableOptions) {
    super(meta, requestId, tableOptions);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    // This column order fixes the cell order createRow must follow: group, name, data update time,
    // refresh start, RAM, status.
    UxTableHeaders header = UxTableHeaders.create(babylon,
        "group",
        "schema",
        "schemaDataUpdateTime",
        "schemaRefreshTimeStart",
        "schemaRAM",
        "schemaStatus"
    );

    // Each filter is keyed by its column name, and its extractor reads the matching value from the
    // schema information.
    UxFilterMetas filterMetas = new UxFilterMetas(
        new UxFilterMeta<>("group", babylon.translate("filterSchemaGroup"), OlapSchemaInformation::getGroup),
        new UxFilterMeta<>("schema", babylon.translate("filterSchemaName"), OlapSchemaInformation::getName));

    // Free-text search accepts a row when the text is found in the schema's name or its group.
    UxTableRowSearcher searcher = new UxTableRowSearcher<OlapSchemaInformation>() {
      @Override
      public boolean isAccepting(OlapSchemaInformation row, String searchText) {
        return isContaining(searchText, row.getName(), row.getGroup());
      }
    };

    OlapRuntimeContext rContext = queryContext.asRuntimeContext();
    OlapEngineComponent engine = queryContext.getOlapEngineComponent();
    // Filtering happens before counting, so totalRowCount is the number of matching schemas, not
    // of all schemas.
    List<OlapSchemaInformation> loadedSchemas = filter(tableOptions, searcher, filterMetas, engine.getAllSchemaInformation(rContext));
    int totalRowCount = loadedSchemas.size();
    // The client's options are extended with defaults built here: first page, ascending on the
    // schema column, sized by the filtered count. With 12 matching schemas, the default is built
    // with a total of 12 rows.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "schema", UxTableSortType.asc, totalRowCount));

    List<UxTableRow> rows = new ArrayList<>();
    for (OlapSchemaInformation loadedSchema : loadedSchemas) {
      rows.add(createRow(queryContext, loadedSchema));
    }
    UxTable table = UxTable.create(options, header, rows);
    UxTableMeta tableMeta = new UxTableMeta(searcher != null, filterMetas);

    return UxReply.success(new UxTableWithUseCasesReplyPayload(tableMeta, table));
  }

  private static UxTableRow createRow(UxQueryContext context, OlapSchemaInformation schema) {
    UxBabylonService babylon = context.getUxBabylonService();
    OlapEngineComponent engine = context.getOlapEngineComponent();

    List<UxTableCell> cells = new ArrayList<>();
    cells.add(new UxTableCell(schema.getGroup()));

    // The name cell carries a use case built for this schema by UxSchemaInfoQueryMeta; the two
    // null arguments are passed as given.
    UxUseCase useCase = UxSchemaInfoQueryMeta.createUseCaseForLoadedUnloaded(context, schema, null, null);
    cells.add(new UxTableCell(schema.getName(), useCase));

    Date dataUpdateTime = schema.getLastDataUpdatedTime();
    String formattedDataUpdateTime = UxUtils.formatTimeServer(babylon, dataUpdateTime);
    // Each time cell holds both the formatted text and the raw Date as its value.
    cells.add(new UxTableCell(formattedDataUpdateTime).withValue_(dataUpdateTime));

    Date refreshTimeStart = schema.getRefreshTimeStart();
    String formattedRefreshTimeStart = UxUtils.formatTimeServer(babylon, refreshTimeStart);
    cells.add(new UxTableCell(formattedRefreshTimeStart).withValue_(refreshTimeStart));

    OlapRuntimeContext rContext = context.asRuntimeContext();
    OlapSchemaStats stats = engine.getLoadedSchemaStatistics(rContext, schema.getName());
    // When the engine has no statistics for the schema, -1 stands for unknown RAM. The displayed
    // text is then null, while the raw -1 is still stored as the cell value.
    long totalRamSize = stats != null ? stats.getTotalRamSize() : -1L;

    String formattedTotalRamSize = totalRamSize != -1L ? CdSizeUtils.formatEx(babylon.getLocale(), totalRamSize) : null;
    cells.add(new UxTableCell(formattedTotalRamSize)
        .withStyle(UxStylePresentation.SIZE)
        .withValue_(totalRamSize));

    String status;
    UxStyleLevel styleLevel;
    // A schema still loading is shown as LOADING with info style, and its errors are not checked.
    // Otherwise, any latest errors make the status LOADED_REFRESH_FAILED and the row style ERROR.
    if (!engine.isSchemaLoading(rContext, schema.getFactoryFile())) {
      String uiErrors = getLatestErrors(context, schema.getName(), schema.getFactoryFile());
      status = uiErrors != null
          ? babylon.translateEnum(UxSchemaStatus.class, UxSchemaStatus.LOADED_REFRESH_FAILED.name())
          : babylon.translateEnum(UxSchemaStatus.class, UxSchemaStatus.LOADED.name());
      styleLevel = uiErrors != null ? UxStyleLevel.ERROR : UxStyleLevel.INFO;
    } else {
      status = babylon.translateEnum(UxSchemaStatus.class, UxSchemaStatus.LOADING.name());
      styleLevel = UxStyleLevel.INFO;
    }
    cells.add(new UxTableCell(status));

    // The style chosen for the status is applied to the whole row, not only to the status cell.
    return new UxTableRow(cells).withStyle(styleLevel);
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.LoadedSchemas));
  }
}
