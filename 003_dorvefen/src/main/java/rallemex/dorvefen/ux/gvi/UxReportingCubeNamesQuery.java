package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the cubes of a loaded schema the user may query, sorted; none when the schema is
 * not loaded or not authorized.
 */
public class UxReportingCubeNamesQuery extends UxQuery {

  private final String schemaName;

  protected UxReportingCubeNamesQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName) {
    super(meta, requestId);
    this.schemaName = schemaName;
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
    // Must match the mode passed to getAuthorizedSchema below.
    return DorveFenSchemaAccessLockMode.READ;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapEngineRequestContext context = queryContext.getOlapEngineRequestContext();
    OlapEngineComponent engine = context.getOlapEngineComponent();
    List<String> names = new ArrayList<>();
    // Null when the schema is not loaded or not authorized. The reply is then an empty list, still
    // a success.
    OlapSchema schema = engine.getAuthorizedSchema(context, DorveFenSchemaAccessLockMode.READ, schemaName);
    if (schema != null) {
      for (OlapCube cube : schema.getCubes(context.getSchemaPermissions(schema))) {
        names.add(cube.getName(context.getNameContext()));
      }
    }
    // The sort is case-insensitive: apple, Beta, cube rather than Beta, apple, cube. The
    // schema-names result is reused, so all name replies share one shape.
    names.sort(String.CASE_INSENSITIVE_ORDER);
    return UxReply.actionSuccess(new UxReportingSchemaNamesQuery.Names(names));
  }
}
