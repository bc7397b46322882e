package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntity;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.common.action.UxActionContinuation;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.url.UxUrl;

import org.jetbrains.annotations.Nullable;

/**
 * Opens a document of a docs repository in a new browser window, at the URL the repository gives
 * it.
 */
public class UxDocsOpenUrlQuery extends UxAbstractDocsQuery {

  protected UxDocsOpenUrlQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path) {
    super(meta, requestId, type, path);
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    OlapDocsEntity entity = repository.getEntity(docsContext, path, false);
    // A missing entry and one without a URL both yield FILE_NOT_FOUND, so the continuation below
    // never gets a null URL.
    if (entity == null || entity.getNameUrl() == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, path.toSimplePath()));
    }
    // The continuation tells the client to open the repository's URL outside the console. The
    // query itself returns no data.
    return UxReply.actionSuccess(new UxActionContinuation(UxActionContinuationKind.OPEN_EXTERNAL, new UxUrl(entity.getNameUrl())));
  }
}
