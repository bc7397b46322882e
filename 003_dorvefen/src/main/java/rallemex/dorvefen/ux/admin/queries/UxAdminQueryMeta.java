/*
 * Base for admin query metadata. Any admin query is authorized only when the caller's role
 * permissions enable monitoring. Each query's URL is the admin API URL with the query name added,
 * except AdminHome, which maps to the admin URL itself.
 */
package rallemex.dorvefen.ux.admin.queries;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

public abstract class UxAdminQueryMeta extends UxQueryMeta
{
	protected UxAdminQueryMeta(UxConsoleConstants.QueryName name)
	{
		super(name);
	}
	
	@Override
	public boolean isAuthorized(UxQueryContext context)
	{
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isMonitoringEnabled();
	}
	
	@Override
	public UxUrl createQueryUrl()
	{
		return createQueryUrl(queryName);
	}
	
	public static UxUrl createQueryUrl(UxConsoleConstants.QueryName queryName)
	{
		// For example, AdminHome gives the bare admin URL, while Alert gives that URL with an
		// Alert part added.
		if (queryName == UxConsoleConstants.QueryName.AdminHome)
		{
			return UxUrlConstants.API_URL_ADMIN;
		}
		return UxUrlConstants.API_URL_ADMIN.addPart(queryName.name());
	}
}
