package rallemex.dorvefen.ux.console;

import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;

/**
 * Base of the metas of the console queries: any authenticated user may run them.
 */
public abstract class UxConsoleQueryMeta extends UxQueryMeta
{
	/**
	 * Each console query meta passes its own QueryName, so the query name and the URL it builds
	 * come from that constant.
	 */
	protected UxConsoleQueryMeta(UxConsoleConstants.QueryName name)
	{
		super(name);
	}

	/**
	 * Every context is accepted: no user or role check is made here for any console query.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context)
	{
		return true;
	}

	@Override
	public UxUrl createQueryUrl()
	{
		// The URL is the console API URL followed by the enum constant's name. Renaming a
		// QueryName constant therefore changes the URL the client calls.
		return UxUrlConstants.API_URL_CONSOLE.addPart(queryName.name());
	}
}
