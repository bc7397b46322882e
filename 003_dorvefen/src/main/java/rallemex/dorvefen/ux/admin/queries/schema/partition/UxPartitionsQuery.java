package rallemex.dorvefen.ux.admin.queries.schema.partition;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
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
 * The partitions of a loaded schema: cube, facts, partition name and kind.
 */
public class UxPartitionsQuery extends UxAbstractSchemaQuery {

  private final String schemaName;

  protected UxPartitionsQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId, tableOptions);
    this.schemaName = schemaName;
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
    // Listing partitions does not change the schema, so READ access is enough.
    return DorveFenSchemaAccessLockMode.READ;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "cube", "facts", "partition", "partitionKind");

    OlapEngineComponent engine = queryContext.getOlapEngineComponent();
    // Partitions are listed before the options are built, because the defaults need the row count.
    List<OlapSchemaPartitionInformation> partitions = engine.listSchemaPartitions(queryContext.getOlapEngineRequestContext(), schemaName);
    // Defaults fill only what the request options leave unset: sort by partition ascending, first
    // page sized to the partition count.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "partition", UxTableSortType.asc, partitions.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (OlapSchemaPartitionInformation partition : partitions) {
      List<UxTableCell> cells = new ArrayList<>();
      cells.add(new UxTableCell(partition.getCube()));
      cells.add(new UxTableCell(partition.getFacts()));
      cells.add(new UxTableCell(partition.getName()));
      // String.valueOf gives "null" when a partition has no kind.
      cells.add(new UxTableCell(String.valueOf(partition.getKind())));
      rows.add(new UxTableRow(cells));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(null, table));
  }
}
