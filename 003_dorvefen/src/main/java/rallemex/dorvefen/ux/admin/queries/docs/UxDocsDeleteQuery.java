package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes entries (folders with their content, documents) of a folder of a docs repository.
 */
public class UxDocsDeleteQuery extends UxAbstractDocsQuery {

  /**
   * Names of entries inside the folder at path; several can go in one request.
   */
  private final List<String> names;

  protected UxDocsDeleteQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path, List<String> names) {
    super(meta, requestId, type, path);
    this.names = names;
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    // A folder is removed with its content.
    repository.deleteEntities(docsContext, path, names);
    return UxReply.actionSuccess();
  }
}
