package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Renames an entry of a folder of a docs repository.
 */
public class UxDocsRenameQuery extends UxAbstractDocsQuery {

  private final String name;
  private final String nameTo;

  protected UxDocsRenameQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path, String name,
                              String nameTo) {
    super(meta, requestId, type, path);
    this.name = name;
    this.nameTo = nameTo;
  }

  /**
   * Renames name to nameTo within the folder at path. Failures propagate as
   * OlapDocsErrorException; success carries no payload.
   */
  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    repository.renameEntity(docsContext, path, name, nameTo);
    return UxReply.actionSuccess();
  }
}
