package rallemex.dorvefen.ux.admin.queries;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;

/**
 * Base of the queries of the admin application.
 */
public abstract class UxAdminQuery extends UxQuery
{
	/**
	 * Subclasses pass their meta singleton and the id of the request being served.
	 */
	protected UxAdminQuery(UxQueryMeta meta, OlapRequestId requestId)
	{
		super(meta, requestId);
	}
}
