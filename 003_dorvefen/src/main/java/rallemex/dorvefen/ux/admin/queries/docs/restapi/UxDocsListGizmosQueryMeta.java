package rallemex.dorvefen.ux.admin.queries.docs.restapi;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsEntryPath;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DocsListGizmos query.
 */
public class UxDocsListGizmosQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsListGizmosQueryMeta DocsListGizmos = new UxDocsListGizmosQueryMeta();

	private UxDocsListGizmosQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsListGizmos);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Listing gizmos needs the same rights and licence as the other docs queries.
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled() && context.isReportServerLicensed();
	}

	/**
	 * gizmoType: applications, dashboards or gadgets; path: the folder listed (all of them when
	 * all, the root folders otherwise).
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Required, and must match an OlapDocsGizmoEntityType constant.
		OlapDocsGizmoEntityType gizmoType = params.getExistingEnumParameter(OlapDocsGizmoEntityType.class, "gizmoType");
		UxDocsEntryPath path = params.getPathParameter("path");
		// Both flags are optional and are handed to listGizmoNames unchanged.
		boolean all = params.getBooleanParameter("all");
		boolean withImage = params.getBooleanParameter("withImage");
		return new UxDocsListGizmosQuery(this, params.getRequestId(), gizmoType, path, all, withImage);
	}
}
