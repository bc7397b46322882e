package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SaveRolesFile query.
 */
public class UxSaveRolesFileQueryMeta extends UxAdminQueryMeta {

	/**
	 * The only instance of the SaveRolesFile meta.
	 */
	public static final UxSaveRolesFileQueryMeta SaveRolesFile = new UxSaveRolesFileQueryMeta();

	private UxSaveRolesFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveRolesFile);
	}

	/**
	 * Replacing the whole roles file needs the same role monitoring permission as saving one role.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Unlike the optional parameters of the other role queries, the content is read as an
		// existing parameter.
		String content = params.getExistingStringParameter("content");
		return new UxSaveRolesFileQuery(this, params.getRequestId(), content);
	}
}
