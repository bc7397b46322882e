/*
 * Deletes a folder from the gizmo store under the DASHBOARD entity type fixed by the constructor.
 * Access is checked only as general write rights, not per gizmo operation. The path is handed to
 * the inherited deleteGizmoFolder, whose response is returned.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviDeleteReportFolderNGQuery extends GviAbstractReportGizmosQuery {
	private final String path;
	
	public GviDeleteReportFolderNGQuery(DataSourceParameters dsParameters, String uuid, String path) {
		// DASHBOARD is fixed here, so the inherited type that doExecute passes on is always
		// DASHBOARD.
		super(dsParameters, uuid, OlapDocsGizmoEntityType.DASHBOARD);
		this.path = path;
	}

	@Override
	public String getUserFriendlyTypeName() {
		// The display name says Report, although deleteGizmoFolder is what runs.
		return "GVI Delete Report (NG)";
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
		assertWriteAccess(perms);
	}
	
	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
		return deleteGizmoFolder(queryContext, type, path);
	}
}
