package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DeletePerms query.
 */
public class UxDeletePermsQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * The only instance, as the constructor is private; createAction builds both its action and
	 * its URL from it.
	 */
	public static final UxDeletePermsQueryMeta DeletePerms = new UxDeletePermsQueryMeta();

	private UxDeletePermsQueryMeta() {
		super(UxConsoleConstants.QueryName.DeletePerms);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Monitoring roles must be enabled in the application permissions, on top of the runtime
		// meta check.
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Read with getExistingStringParameter, while the Perms query reads the same name with
		// getStringParameter and checks for null itself.
		String roleName = params.getExistingStringParameter("roleName");
		return new UxDeletePermsQuery(this, params.getRequestId(), roleName);
	}

	/**
	 * Drops the permissions of that role created on the fly.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, String roleName) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The ok/cancel caption is given the role name, so the confirmation names the role whose
		// permissions are dropped.
		return new UxActionBuilder(context, DeletePerms)
				.withUrl(DeletePerms.createQueryUrl().addParam("roleName", roleName))
				.withOkCancel(babylon.translateActionCaption("DeletePerms.okCancel", roleName))
				.build();
	}
}
