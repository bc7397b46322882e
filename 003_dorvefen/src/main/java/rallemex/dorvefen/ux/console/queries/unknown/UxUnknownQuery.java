package rallemex.dorvefen.ux.console.queries.unknown;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxNotFoundReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * A request whose path names no known query: answered as not found.
 */
public class UxUnknownQuery extends UxQuery {

  @Nullable
  private final String pathInfo;

  public UxUnknownQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String pathInfo) {
    super(meta, requestId);
    this.pathInfo = pathInfo;
  }

  @Override
  public String getLoggerInfo() {
    // A null path shows as [null] in the log.
    return super.getLoggerInfo() + " [" + pathInfo + "]";
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // String.valueOf turns a null path into the text null, so the reply always gets a string.
    return new UxNotFoundReply(String.valueOf(pathInfo));
  }
}
