package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Unloads a schema (write lock on it); performed is false when the schema was not loaded.
 */
public class UxUnloadSchemaQuery extends UxAbstractSchemaQuery {

  private final String schemaName;

  protected UxUnloadSchemaQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName) {
    super(meta, requestId);
    this.schemaName = schemaName;
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  /**
   * Unloading asks for WRITE access on the schema, while the load queries keep the default mode.
   */
  @Override
  public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
    return DorveFenSchemaAccessLockMode.WRITE;
  }

  @Override
  public boolean isSchemaLifeCycle() {
    return true;
  }

  @Override
  public String getSchemaLifeCycleName() {
    return schemaName;
  }

  @Override
  public boolean isUnloadSchema() {
    return true;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapEngineComponent engine = queryContext.getOlapEngineComponent();
    // False means the schema was not loaded. That still produces a success reply, with performed
    // set to false.
    boolean unloaded = engine.unloadSchema(queryContext.getOlapEngineRequestContext(), schemaName);
    return UxReply.actionSuccess(new UxActionPerformed(unloaded));
  }
}
