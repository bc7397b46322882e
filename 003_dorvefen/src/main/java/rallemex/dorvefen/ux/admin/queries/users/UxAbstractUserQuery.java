package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Base of the queries on the user definitions: they run only when the authentication service
 * lets the users be edited.
 */
public abstract class UxAbstractUserQuery extends UxAdminQuery {

	protected UxAbstractUserQuery(UxQueryMeta meta, OlapRequestId requestId) {
		super(meta, requestId);
	}

	@Override
	protected final UxReply executeQuery(UxQueryContext queryContext) {
		if (!queryContext.isAuthServiceEditable()) {
			return UxReply.error(queryContext, CdError.create(UxErrorCode.NOT_AUTHORIZED, queryContext.getAuthenticationService().getName()));
		}
		return doExecuteQuery(queryContext);
	}

	/**
	 * Called only once the authentication service is known to be editable.
	 */
	protected abstract UxReply doExecuteQuery(UxQueryContext queryContext);
}
