/*
 * Admin query that deletes one reporting entry at the path given in the request, turning the raw
 * string into an OlapPath and leaving the deletion and the reply to UxReportingHelper.delete.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

public class UxReportingDeleteQuery extends UxAdminQuery {

	/**
	 * The raw value of the "path" request parameter as read by
	 * UxReportingDeleteQueryMeta.parseQuery; marked nullable.
	 */
	@Nullable
	private final String path;

	protected UxReportingDeleteQuery(final UxQueryMeta queryMeta,
	                                 final OlapRequestId requestId,
	                                 @Nullable final String path)
	{
		super(queryMeta, requestId);
		this.path = path;
	}

	@Override
	protected UxReply executeQuery(final UxQueryContext queryContext) {
		// The string is converted by the inherited setupOlapPath before delegation, so the helper
		// always receives an OlapPath rather than the raw text.
		final OlapPath absPath = setupOlapPath(path);
		return UxReportingHelper.delete(queryContext, absPath);
	}

}
