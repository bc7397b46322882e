package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DeleteAllPerms query.
 */
public class UxDeleteAllPermsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxDeleteAllPermsQueryMeta DeleteAllPerms = new UxDeleteAllPermsQueryMeta();

	private UxDeleteAllPermsQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteAllPerms);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Same check as AllPerms, so the action is refused wherever the list is.
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		return new UxDeleteAllPermsQuery(this, params.getRequestId());
	}

	/**
	 * Drops the permissions of every role created on the fly.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		// The action carries an OK/Cancel step, since it drops every role created on the fly at
		// once.
		return new UxActionBuilder(context, DeleteAllPerms)
				.withOkCancel()
				.build();
	}
}
