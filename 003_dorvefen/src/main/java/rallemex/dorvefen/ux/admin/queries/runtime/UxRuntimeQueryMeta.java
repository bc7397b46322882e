package rallemex.dorvefen.ux.admin.queries.runtime;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Base of the admin queries about the running server (requests, caches, logs, sessions, ...):
 * they need the monitoring of the requests.
 */
public abstract class UxRuntimeQueryMeta extends UxAdminQueryMeta
{
	protected UxRuntimeQueryMeta(UxConsoleConstants.QueryName name)
	{
		super(name);
	}

	/**
	 * Every runtime query inherits this check, including the audit and cache queries. It requires
	 * the monitoring of requests, not of roles.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context)
	{
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRequestsEnabled();
	}
}
