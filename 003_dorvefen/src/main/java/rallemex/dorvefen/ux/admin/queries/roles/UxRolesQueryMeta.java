package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the Roles query.
 */
public class UxRolesQueryMeta extends UxAdminQueryMeta {

	/**
	 * The only instance; the constructor is private, so the Roles query is always reached through
	 * this field.
	 */
	public static final UxRolesQueryMeta Roles = new UxRolesQueryMeta();

	private UxRolesQueryMeta() {
		super(UxConsoleConstants.QueryName.Roles);
	}

	/**
	 * Needs both the admin authorization of the base and the monitoring of roles; lacking either
	 * one refuses the query.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxRolesQuery(this, params.getRequestId(), tableOptions);
	}
}
