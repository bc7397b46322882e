package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * The sharings of every folder and document of a docs repository, as the repository writes them.
 */
public class UxDocsAllSharingsQuery extends UxAbstractDocsQuery {

  protected UxDocsAllSharingsQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type) {
    // No path: the query covers the whole repository, not one entry.
    super(meta, requestId, type, null);
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    // The repository's string is sent as is, without parsing.
    return UxReply.actionSuccess(new AllSharings(repository.getAllPermissions(docsContext)));
  }

  /**
   * The field is never read in Java; it only travels as the content of the result, hence the
   * suppression.
   */
  @SuppressWarnings("unused")
  static class AllSharings extends UxActionResult {
    private final String sharings;

    AllSharings(String sharings) {
      this.sharings = sharings;
    }
  }
}
