package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.queries.refresh.UxRefreshQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

/**
 * Meta of the AllPerms query.
 */
public class UxAllPermsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxAllPermsQueryMeta AllPerms = new UxAllPermsQueryMeta();

	private UxAllPermsQueryMeta() {
		super(UxConsoleConstants.QueryName.AllPerms);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Both the base check and monitoring of roles must allow it.
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public List<UxAction> createActions(UxQueryContext context) {
		// Table-wide actions: refresh, and dropping every role created on the fly.
		return UxArrays.asList(new UxAction[]{UxRefreshQueryMeta.createAction(context), UxDeleteAllPermsQueryMeta.createAction(context)});
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxAllPermsQuery(this, params.getRequestId(), tableOptions);
	}
}
