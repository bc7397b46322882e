package rallemex.dorvefen.ux.admin.queries.schema.partition;

import rallemex.dorvefen.olap.component.command.builtin.OlapEngineUnloadPartitionsParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapUnloadPartitionsHelper;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.admin.queries.schema.lifecycle.UxSchemaLifeCycleReplyPayload;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.List;

/**
 * Unloads partitions (a list, or a range of two bounds) of a table of a loaded schema.
 */
public class UxUnloadPartitionsQuery extends UxAbstractSchemaQuery {

  private final String schemaName;
  private final String dataSourceName;
  private final String dataTableName;
  /**
   * When true, partitions holds exactly two bounds (the meta enforces this); when false, it holds
   * a list of partitions.
   */
  private final boolean partitionsAsRange;
  private final List<String> partitions;
  private final int waitS;
  private final int cancelS;

  protected UxUnloadPartitionsQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName, String dataSourceName,
                                    String dataTableName, boolean partitionsAsRange, List<String> partitions, int waitS, int cancelS) {
    super(meta, requestId);
    this.schemaName = schemaName;
    this.dataSourceName = dataSourceName;
    this.dataTableName = dataTableName;
    this.partitionsAsRange = partitionsAsRange;
    this.partitions = partitions;
    this.waitS = waitS;
    this.cancelS = cancelS;
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  /**
   * Runs as a schema life-cycle operation, named by the schema it acts on.
   */
  @Override
  public boolean isSchemaLifeCycle() {
    return true;
  }

  @Override
  public String getSchemaLifeCycleName() {
    return schemaName;
  }

  @Override
  public boolean isUnloadPartitions() {
    return true;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapEngineUnloadPartitionsParams params = new OlapEngineUnloadPartitionsParams(
        "UNLOAD PARTITIONS", schemaName, dataSourceName, dataTableName, partitionsAsRange, partitions, waitS, cancelS);
    OlapUnloadPartitionsHelper helper = new OlapUnloadPartitionsHelper(queryContext.getOlapEngineRequestContext());
    OlapSchemaLifeCycleStatus status = helper.unloadPartitions(params);
    return UxReply.success(new UxSchemaLifeCycleReplyPayload(status));
  }
}
