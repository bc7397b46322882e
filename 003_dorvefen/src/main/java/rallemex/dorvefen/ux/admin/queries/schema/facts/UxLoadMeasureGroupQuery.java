package rallemex.dorvefen.ux.admin.queries.schema.facts;

import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadMeasureGroupParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadMeasureGroupsHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.admin.queries.schema.lifecycle.UxSchemaLifeCycleReplyPayload;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * (Re)loads one measure group (facts) of a cube of a loaded schema.
 */
public class UxLoadMeasureGroupQuery extends UxAbstractSchemaQuery {

  /**
   * The meta reads the three names with getExistingStringParameter. waitS and cancelS are -1 when
   * not sent.
   */
  private final String schemaName;
  private final String cubeName;
  private final String measureGroupName;
  private final int waitS;
  private final int cancelS;

  protected UxLoadMeasureGroupQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName, String cubeName,
                                    String measureGroupName, int waitS, int cancelS) {
    super(meta, requestId);
    this.schemaName = schemaName;
    this.cubeName = cubeName;
    this.measureGroupName = measureGroupName;
    this.waitS = waitS;
    this.cancelS = cancelS;
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  /**
   * Marks this as a life-cycle request on the schema as a whole, under the schema's name.
   * isLoadMeasureGroup tells it apart from a full schema load.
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
  public boolean isLoadMeasureGroup() {
    return true;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The label "LOAD MEASURE GROUP" names the operation. The wait and cancel values pass through
    // unchanged, including the -1 defaults.
    OlapEngineLoadMeasureGroupParams params = new OlapEngineLoadMeasureGroupParams(
        "LOAD MEASURE GROUP", schemaName, cubeName, measureGroupName, waitS, cancelS);
    OlapLoadMeasureGroupsHelper helper = new OlapLoadMeasureGroupsHelper(queryContext.getOlapEngineRequestContext());
    OlapSchemaLifeCycleStatus status = helper.loadMeasureGroup(params);
    // The reply carries the schema's life-cycle status, which is the same payload a full schema
    // load returns.
    return UxReply.success(new UxSchemaLifeCycleReplyPayload(status));
  }
}
