/*
 * Handles a request to create a folder in the gizmo store under the DASHBOARD entity type fixed by
 * the constructor. The base class checks the caller's general write rights before the folder path
 * and name are handed to the inherited createGizmoFolder, whose response is returned unchanged.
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

public class GviCreateReportFolderNGQuery extends GviAbstractReportGizmosQuery {
	private final String path;
	private final String name;
	
	public GviCreateReportFolderNGQuery(DataSourceParameters dsParameters, String uuid, String path, String name) {
		// The entity type is not taken from the caller; every instance passes DASHBOARD, so
		// createGizmoFolder is always called with that type.
		super(dsParameters, uuid, OlapDocsGizmoEntityType.DASHBOARD);
		this.path = path;
		this.name = name;
	}

	@Override
	public String getUserFriendlyTypeName() {
		return "GVI Create Report Folder (NG)";
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
		assertWriteAccess(perms);
	}
	
	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
		// type is the inherited field, here DASHBOARD, not a value supplied with the request.
		return createGizmoFolder(queryContext, type, path, name);
	}
}
