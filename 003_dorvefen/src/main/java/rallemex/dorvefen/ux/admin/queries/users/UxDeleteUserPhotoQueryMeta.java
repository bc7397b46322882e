package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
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
 * Meta of the DeleteUserPhoto query.
 */
public class UxDeleteUserPhotoQueryMeta extends UxAdminQueryMeta {

	public static final UxDeleteUserPhotoQueryMeta DeleteUserPhoto = new UxDeleteUserPhotoQueryMeta();

	private UxDeleteUserPhotoQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteUserPhoto);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Beyond the base checks this needs the monitoring-users permission of the role.
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null; the query then reports the name as missing.
		String userName = params.getStringParameter("name");
		return new UxDeleteUserPhotoQuery(this, params.getRequestId(), userName);
	}

	/**
	 * Drops the photo of that user.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, String userName) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The user confirms through OK/Cancel text that includes the user name. The URL carries
		// the name parameter that parseQuery reads.
		return new UxActionBuilder(context, DeleteUserPhoto)
				.withUrl(DeleteUserPhoto.createQueryUrl().addParam("name", userName))
				.withOkCancel(babylon.translateActionCaption("DeleteUserPhoto.okCancel", userName))
				.build();
	}
}
