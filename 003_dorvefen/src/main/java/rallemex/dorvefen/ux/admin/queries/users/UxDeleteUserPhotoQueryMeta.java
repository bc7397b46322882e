package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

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
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}
}
