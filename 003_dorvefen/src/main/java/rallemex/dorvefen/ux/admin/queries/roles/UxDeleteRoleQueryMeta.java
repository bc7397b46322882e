package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DeleteRole query.
 */
public class UxDeleteRoleQueryMeta extends UxAdminQueryMeta {

	/**
	 * The only instance, also used by createAction.
	 */
	public static final UxDeleteRoleQueryMeta DeleteRole = new UxDeleteRoleQueryMeta();

	private UxDeleteRoleQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteRole);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Read as optional; UxDeleteRoleQuery treats an absent name as nothing to delete.
		String name = params.getStringParameter("name");
		return new UxDeleteRoleQuery(this, params.getRequestId(), name);
	}

	public UxUrl createQueryUrl(String name) {
		// The name goes on the URL as well as into the action's field.
		return createQueryUrl().addParam("name", name);
	}

	public static UxAction createAction(UxQueryContext context, String name) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The confirmation text is translated with the role name inserted.
		String okCancel = babylon.translateActionCaption("DeleteRole.okCancel", name);
		return new UxActionBuilder(context, DeleteRole)
				.withUrl(DeleteRole.createQueryUrl(name))
				.withOkCancel(okCancel)
				.withParams(new UxField(babylon, "name", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(name)))
				.build();
	}
}
