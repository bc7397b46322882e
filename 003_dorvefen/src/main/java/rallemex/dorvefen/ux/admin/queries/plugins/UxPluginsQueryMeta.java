package rallemex.dorvefen.ux.admin.queries.plugins;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the Plugins query.
 */
public class UxPluginsQueryMeta extends UxAdminQueryMeta {

	public static final UxPluginsQueryMeta Plugins = new UxPluginsQueryMeta();

	private UxPluginsQueryMeta() {
		super(UxConsoleConstants.QueryName.Plugins);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Same right as the single plugin view, so the links from this table open only where the
		// table itself does.
		return super.isAuthorized(context) && perms.isMonitoringPluginsEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null. The query then falls back to its own defaults.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxPluginsQuery(this, params.getRequestId(), tableOptions);
	}
}
