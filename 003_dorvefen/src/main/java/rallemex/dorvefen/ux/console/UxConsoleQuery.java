package rallemex.dorvefen.ux.console;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;

/**
 * Base of the queries of the console itself (home, init data, profile, ...).
 */
public abstract class UxConsoleQuery extends UxQuery
{
	/**
	 * Protected: only subclasses create queries. The meta and request id pass unchanged to
	 * UxQuery.
	 */
	protected UxConsoleQuery(UxQueryMeta meta, OlapRequestId requestId)
	{
		super(meta, requestId);
	}
}
