/*
 * Asks the query context to dump the index of a named schema, but only when the runtime reports
 * IDEA and a schema name was given. It declares READ access to that schema and replies with
 * success whether or not a dump took place.
 */
package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

public class UxDumpSchemaIndexQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaName;

  protected UxDumpSchemaIndexQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaName) {
    super(meta, requestId);
    this.schemaName = schemaName;
  }

  @Override
  @Nullable
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
    // Requests READ access to the schema named by getSchemaName while the query runs.
    return DorveFenSchemaAccessLockMode.READ;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Outside the IDEA runtime, or with no name, nothing is dumped and the same success reply is
    // still returned.
    if (queryContext.getApplicationContext().getRuntime().isIDEA() && schemaName != null) {
      queryContext.dumpSchemaIndex(schemaName);
    }
    return UxReply.actionSuccess();
  }
}
