package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntity;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * The details of an entry (folder or document) of a docs repository: its model, read-only.
 */
public class UxDocsDetailsQuery extends UxAbstractDocsQuery {

  /**
   * The path may be null here; the base class receives it unchanged.
   */
  protected UxDocsDetailsQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path) {
    super(meta, requestId, type, path);
  }

  /**
   * Reads the entry itself, folder or document, and converts it to a generic UX model for display.
   * Nothing in the repository is changed.
   */
  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    OlapDocsEntity entity = repository.getEntity(docsContext, path, false);
    // A missing entry is reported as FILE_NOT_FOUND with the requested path, not as an exception.
    if (entity == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, path.toSimplePath()));
    }
    UxModel model = queryContext.getUxModelTypeRepository().convertToUxModel(queryContext, 0, null, entity);
    return UxReply.success(new UxModelReplyPayload(model, null));
  }
}
