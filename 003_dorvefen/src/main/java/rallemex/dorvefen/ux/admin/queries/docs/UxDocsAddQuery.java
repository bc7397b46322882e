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
 * Adds a folder to a folder of a docs repository.
 */
public class UxDocsAddQuery extends UxAbstractDocsQuery {

  /**
   * Name of the new folder; required at parsing.
   */
  private final String name;

  protected UxDocsAddQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path, String name) {
    super(meta, requestId, type, path);
    this.name = name;
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    // path is the parent folder; the new folder is created inside it.
    repository.addLabel(docsContext, path, name);
    // Plain success with no result payload.
    return UxReply.actionSuccess();
  }
}
