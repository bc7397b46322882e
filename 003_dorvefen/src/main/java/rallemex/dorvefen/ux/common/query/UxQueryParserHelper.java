/*
 * Turns a request's path info into a UxQuery. The public parseQuery picks the console area by
 * prefix, trying more specific prefixes first, and strips that prefix. The private overload takes
 * the next path segment as the query name, with an empty segment meaning the area's home query. It
 * then looks up a parser for that name and delegates to it. Paths outside the console, or names
 * with no registered parser, give a UxUnknownQuery.
 */
package rallemex.dorvefen.ux.common.query;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.queries.unknown.UxUnknownQuery;
import rallemex.dorvefen.ux.console.queries.unknown.UxUnknownQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public abstract class UxQueryParserHelper {

  private UxQueryParserHelper() {
  }

  public static UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
    String pathInfo = params.getPathInfo();

    UxQuery query;
    // Order matters: "/console" is a prefix of the three longer paths, so testing it first would
    // send every request to ConsoleHome. A path such as "/consolefoo" also matches "/console" and
    // leaves "foo" as the query name.
    if (pathInfo.startsWith("/console/admin")) {
      // For example, "/console/admin/Foo/x" leaves "/Foo/x", from which the overload takes "Foo".
      query = parseQuery(params, pathInfo.substring("/console/admin".length()), UxConsoleConstants.QueryName.AdminHome);
    } else if (pathInfo.startsWith("/console/builder")) {
      query = parseQuery(params, pathInfo.substring("/console/builder".length()), UxConsoleConstants.QueryName.BuilderHome);
    } else if (pathInfo.startsWith("/console/mdx")) {
      query = parseQuery(params, pathInfo.substring("/console/mdx".length()), UxConsoleConstants.QueryName.MdxConsoleHome);
    } else if (pathInfo.startsWith("/console")) {
      query = parseQuery(params, pathInfo.substring("/console".length()), UxConsoleConstants.QueryName.ConsoleHome);
    } else {
      query = null;
    }
    if (query != null) {
      return query;
    }

    // The unknown query keeps the full original path info.
    return new UxUnknownQuery(UxUnknownQueryMeta.Unknown, params.getRequestId(), params.getPathInfo());
  }

  /**
   * Returns null when no parser is registered for the resolved name, so the caller falls back to
   * the unknown query.
   */
  @Nullable
  private static UxQuery parseQuery(UxServerRequestParams params, String pathInfo, UxConsoleConstants.QueryName appHome)
      throws UxQueryParserException {
    try {
      if (pathInfo.startsWith("/")) {
        pathInfo = pathInfo.substring(1);
      }
      int pos = pathInfo.indexOf("/");

      String queryName;
      if (pos == -1) {
        queryName = pathInfo;
      } else {
        queryName = pathInfo.substring(0, pos);
      }

      UxConsoleConstants.QueryName name;
      // Both "/console/admin" and "/console/admin/" leave an empty name, which resolves to the
      // given home query.
      if (CdStringUtils.isEmpty(queryName)) {
        name = appHome;
      } else {
        try {
          // valueOf needs an exact, case-sensitive match on an enum constant name; any other name
          // becomes a REQUEST_UNKNOWN error carrying that name.
          name = UxConsoleConstants.QueryName.valueOf(queryName);
        } catch (IllegalArgumentException ex) {
          throw new UxQueryParserException(ex, UxErrorCode.REQUEST_UNKNOWN, queryName);
        }
      }

      UxQueryParser parser = UxQueryParserRepository.lookupParser(name);
      if (parser == null) {
        return null;
      }
      return parser.parseQuery(params);
    } catch (RuntimeException ex) {
      throw new UxQueryParserException(ex, UxErrorCode.ERROR_UNEXPECTED, ex.getMessage());
    }
  }
}
