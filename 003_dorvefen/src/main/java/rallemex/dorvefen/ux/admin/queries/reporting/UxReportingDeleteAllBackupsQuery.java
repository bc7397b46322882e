/*
 * Admin query that deletes every reporting backup, handing both the work and the reply to
 * UxReportingHelper.deleteAllBackups.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

public class UxReportingDeleteAllBackupsQuery extends UxAdminQuery {

	protected UxReportingDeleteAllBackupsQuery(final UxQueryMeta queryMeta, final OlapRequestId requestId) {
		super(queryMeta, requestId);
	}

	@Override
	protected UxReply executeQuery(final UxQueryContext queryContext) {
		return UxReportingHelper.deleteAllBackups(queryContext);
	}

}
