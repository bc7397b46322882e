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
 * Replaces the content of a document of a docs repository by the edited one.
 */
public class UxDocsSaveFileContentQuery extends UxAbstractDocsQuery {

  /**
   * Required by the parser, and sent in full as the document's new content.
   */
  private final String content;

  protected UxDocsSaveFileContentQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path,
                                       String content) {
    super(meta, requestId, type, path);
    this.content = content;
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    // The path may be null, since the parser hands on whatever getPathParameter returns.
    // Repository failures leave this method as OlapDocsErrorException.
    repository.updateFileContent(docsContext, path, content);
    // There is no payload: the client only learns that the save succeeded.
    return UxReply.actionSuccess();
  }
}
