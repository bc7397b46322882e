/*
 * Gathers MDX metadata for a reporting client. It collects the names of all functions known to the
 * engine and documentation link names for Java plugin functions, keyed by lower-cased function
 * name. It adds fixed link names for cell properties and for selected MDX keywords and exec
 * commands, plus a root documentation URL. Everything goes into a UxReportingMdxMetaInfo returned
 * in a success reply.
 */
package rallemex.dorvefen.ux.gvi;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapJavaFunction;
import rallemex.dorvefen.plugin.function.OlapPluginUserJavaFunction;
import rallemex.dorvefen.plugin.function.OlapPluginUserJavaFunctionUtils;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query to retrieve MDX meta informations for a reporting.
 * <p>
 * Replies an {@link UxReportingMdxMetaInfo} where
 * <ul>
 *   <li>functions: List of available functions</li>
 *   <li>functionsLinks: Map with function name (lower case) as key and link name to documentation as value</li>
 *   <li>cellProperties: Map with cell properties name as key and link name to documentation as value</li>
 *   <li>customLinks: Custom links to MDX features</li>
 * </ul>
 */
public class UxReportingMdxMetaInfoQuery extends UxQuery {
  public UxReportingMdxMetaInfoQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The root URL is returned unchanged in the reply, next to the link names collected below.
    String rootURL = "http://www.docs-portal.example/support/documentation/";
    // get function infos
    List<String> functions = new ArrayList<>();
    Map<String, String> functionsLinks = new HashMap<>();

    OlapEngineComponent engine = queryContext.getOlapEngineComponent();
    Collection<OlapFunction> eFunctions = engine.getAllFunctions();
    for (OlapFunction eFunction : eFunctions) {
      // Only Java plugin functions receive a link entry; every function, linked or not, is still
      // added to the name list below.
      if (eFunction instanceof OlapJavaFunction jFunction) {
        OlapPluginUserJavaFunction underlying = jFunction.getFunction();
        String cname = underlying.getClass().getName();
        // Splitting the implementation class name on '$' keeps the outer class name for nested
        // classes, e.g. a.b.Group$Fn gives a.b.Group, while a name without '$' is kept whole, so
        // the group link is looked up per outer class.
        String[] cnames = cname.split("\\$");
        String link = OlapPluginUserJavaFunctionUtils.getGroupLink(cnames[0]);
        // Keys are lower-cased while the function list keeps the original names, so a lookup by
        // name must lower-case first; a later function with the same lower-cased name replaces the
        // earlier link.
        functionsLinks.put(eFunction.getName().toLowerCase(), link);
      }
      functions.add(eFunction.getName());
    }

    // get cell properties infos
    Map<String, String> cellProperties = new HashMap<>();
    // These ten properties all point to the same general cell-properties page.
    cellProperties.put("action_type", "server.mdx.Cell%20Properties");
    cellProperties.put("back_color", "server.mdx.Cell%20Properties");
    cellProperties.put("cell_ordinal", "server.mdx.Cell%20Properties");
    cellProperties.put("font_flags", "server.mdx.Cell%20Properties");
    cellProperties.put("font_name", "server.mdx.Cell%20Properties");
    cellProperties.put("font_size", "server.mdx.Cell%20Properties");
    cellProperties.put("fore_color", "server.mdx.Cell%20Properties");
    cellProperties.put("formatted_value", "server.mdx.Cell%20Properties");
    cellProperties.put("updateable", "server.mdx.Cell%20Properties");
    cellProperties.put("value", "server.mdx.Cell%20Properties");
    // The remaining properties each point to their own page.
    cellProperties.put("classname", "server.mdx.cellProperties.CLASSNAME");
    cellProperties.put("format_string", "server.mdx.cellProperties.FORMAT_STRING");
    cellProperties.put("language", "server.mdx.cellProperties.LANGUAGE");
    cellProperties.put("request_cached", "server.mdx.cellProperties.REQUEST_CACHED");
    cellProperties.put("solve_order", "server.mdx.cellProperties.SOLVE_ORDER");
    cellProperties.put("style", "server.mdx.cellProperties.STYLE");

    // get custom links
    Map<String, String> customLinks = new HashMap<>();
    // Keys are MDX keywords; the values are link names in the same form as the cell properties.
    customLinks.put("member", "server.mdx.Calculated%20Members");
    customLinks.put("create", "server.mdx.Create%20(Member)");
    customLinks.put("drillthrough", "server.mdx.Drillthrough");
    customLinks.put("drop", "server.mdx.Drop%20(Member)");
    customLinks.put("existing", "server.mdx.Existing");
    customLinks.put("function", "server.mdx.Declared%20Functions");
    customLinks.put("update", "server.mdx.Update%20Cube");
    customLinks.put("where", "server.mdx.Where%20Clause");

    // These entries map exec command names to anchors within one user-guide page.
    customLinks.put("result_cache", "server.user_guide.using.exec_commands#result_cache");
    customLinks.put("cancel_all_requests", "server.user_guide.using.exec_commands#result_cache");
    customLinks.put("expr", "server.user_guide.using.exec_commands#expr");

    return UxReply.success(new UxReportingMdxMetaInfo(rootURL, functions, functionsLinks, cellProperties, customLinks));
  }
}
