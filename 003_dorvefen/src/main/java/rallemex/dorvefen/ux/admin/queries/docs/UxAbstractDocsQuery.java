package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the queries on an entry (folder or document) of a docs repository: the repository type
 * and the path of the entry; the errors of the repository are answered as error replies.
 */
public abstract class UxAbstractDocsQuery extends UxAdminQuery {

  /**
   * Selects which docs repository the query runs against.
   */
  protected final UxDocsRepositoryType type;
  /**
   * Computed once from the request path by setupOlapPath and used by subclasses as the entry acted
   * on.
   */
  protected final OlapPath path;

  protected UxAbstractDocsQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path) {
    super(meta, requestId);
    this.type = type;
    this.path = setupOlapPath(path);
  }

  @Override
  protected final UxReply executeQuery(UxQueryContext queryContext) {
    try {
      return doExecuteQuery(queryContext, queryContext.getDocsRepository(type), queryContext.createDocsRequestContext());
    } catch (OlapDocsErrorException ex) {
      // Logged with type and path before conversion, so the cause stays in the server log.
      OlapLoggers.DOC_REPOSITORY.error("[UX] docs [" + type + "] [" + path.toSimplePath() + "] error", ex);
      return UxReply.error(queryContext, ex.getError());
    }
  }

  /**
   * Only OlapDocsErrorException is turned into a reply here; other exceptions pass through.
   */
  protected abstract UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException;
}
