/*
 * Rebuilds the discussions index of the web docs repository. executeQuery takes that repository's
 * discussion manager and wraps the server request context and the engine request context into a
 * discussion context. It then asks the manager to refresh with that context. Authorization and
 * docs errors are logged and returned as an error reply carrying the exception's own error;
 * otherwise a plain action-success reply is returned.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.requesthandler.reporting.OlapReportRepositoryRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.discussion.SbiDiscussionContext;
import rallemex.dorvefen.server.discussion.SbiDiscussionManager;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsRepositoryType;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

public class UxRefreshDiscussionIndexQuery extends UxAdminQuery {

	protected UxRefreshDiscussionIndexQuery(final UxQueryMeta commandMeta, final OlapRequestId requestId) {
		super(commandMeta, requestId);
	}

	@Override
	protected UxReply executeQuery(final UxQueryContext queryContext) {
		final OlapDocsRepository docs = queryContext.getDocsRepository(UxDocsRepositoryType.WEB_DOCS);
		final SbiDiscussionManager discussions = docs.getDiscussionManager();

		// The docs request context is built from the server request context alone; the
		// constructor's other two arguments are passed as null.
		final IOlapDocsRequestContext docsContext = new OlapReportRepositoryRequestContext(
				queryContext.asServerRequestContext(), null, null);
		final OlapEngineRequestContext engineContext = queryContext.getOlapEngineRequestContext();
		final SbiDiscussionContext context = new SbiDiscussionContext(docsContext, engineContext);

		// Only these two exception types become error replies; any other exception thrown by the
		// refresh propagates out of executeQuery.
		try {
			discussions.refreshCube(context);
		} catch (final OlapRoleAuthorizationException | OlapDocsErrorException ex) {
			OlapLoggers.UX_REQUEST.error("[UX] could not refresh the discussions index", ex);
			return UxReply.error(queryContext, ex.getError());
		}

		return UxReply.actionSuccess();
	}

}
