package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the schemas the user may query, sorted.
 */
public class UxReportingSchemaNamesQuery extends UxQuery {

  protected UxReportingSchemaNamesQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapEngineRequestContext context = queryContext.getOlapEngineRequestContext();
    OlapEngineComponent engine = context.getOlapEngineComponent();
    // The names are copied because sort changes a list in place, and the engine's collection must
    // be left as it is.
    List<String> names = new ArrayList<>(engine.getAllAuthorizedSchemaNames(context.asRuntimeContext(),
        context.getApplicationPermissions(), context.getSchemasPermissions()));
    names.sort(String.CASE_INSENSITIVE_ORDER);
    return UxReply.actionSuccess(new Names(names));
  }

  @SuppressWarnings("unused")
  static class Names extends UxActionResult {
    private final List<String> names;

    Names(List<String> names) {
      this.names = names;
    }
  }
}
