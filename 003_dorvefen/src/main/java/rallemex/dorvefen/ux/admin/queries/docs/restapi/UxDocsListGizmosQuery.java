package rallemex.dorvefen.ux.admin.queries.docs.restapi;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoName;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsEntryPath;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsRepositoryType;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * The gizmos (applications, dashboards or gadgets) of the reporting documents: the tree of their
 * names below a folder.
 */
public class UxDocsListGizmosQuery extends UxAdminQuery {

  private final OlapDocsGizmoEntityType gizmoType;
  @Nullable
  private final OlapPath path;
  private final boolean all;
  private final boolean withImage;

  protected UxDocsListGizmosQuery(UxQueryMeta meta, OlapRequestId requestId, OlapDocsGizmoEntityType gizmoType, @Nullable UxDocsEntryPath path,
                                  boolean all, boolean withImage) {
    super(meta, requestId);
    this.gizmoType = gizmoType;
    // The path is converted once here. A missing path stays null and goes to listGizmoNames as
    // null.
    this.path = path != null ? path.toOlapPath() : null;
    this.all = all;
    this.withImage = withImage;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    try {
      // This always uses the WEB_DOCS repository; no repository type is read from the request.
      OlapDocsGizmoName names = queryContext.getDocsRepository(UxDocsRepositoryType.WEB_DOCS).asGizmosRepository(gizmoType)
          .listGizmoNames(queryContext.createDocsRequestContext(), all, path, withImage);
      return UxReply.actionSuccess(new Gizmos(names));
    } catch (OlapDocsErrorException ex) {
      // The error is logged with the gizmo type, then returned as an error reply rather than
      // rethrown.
      OlapLoggers.DOC_REPOSITORY.error("[UX] gizmos [" + gizmoType + "] error", ex);
      return UxReply.error(queryContext, ex.getError());
    }
  }

  @SuppressWarnings("unused")
  static class Gizmos extends UxActionResult {
    private final OlapDocsGizmoName gizmos;

    Gizmos(OlapDocsGizmoName gizmos) {
      this.gizmos = gizmos;
    }
  }
}
