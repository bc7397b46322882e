package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.fs.OlapPath;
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
 * Moves entries of a folder of a docs repository to another folder.
 */
public class UxDocsMoveQuery extends UxAbstractDocsQuery {

  private final List<String> names;
  private final OlapPath pathTo;

  protected UxDocsMoveQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path, List<String> names,
                            @Nullable UxDocsEntryPath pathTo) {
    super(meta, requestId, type, path);
    this.names = names;
    // The destination is converted to an OlapPath at construction, so doExecuteQuery works on
    // paths only.
    this.pathTo = setupOlapPath(pathTo);
  }

  /**
   * Moves the named entries of the folder at path into pathTo. Repository errors propagate as
   * OlapDocsErrorException; success carries no payload.
   */
  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    repository.moveEntities(docsContext, path, names, pathTo);
    return UxReply.actionSuccess();
  }
}
