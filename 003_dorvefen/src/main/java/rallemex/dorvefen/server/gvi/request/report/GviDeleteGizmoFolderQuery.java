/*
 * Deletes a gizmo folder of a caller-chosen entity type at the given path. Before
 * deleteGizmoFolder runs, access is checked as a write of that type for the deleteFolder
 * operation. The response comes straight from the inherited helper.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityOperation;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviDeleteGizmoFolderQuery extends GviAbstractReportGizmosQuery {
	private final String path;
	
	public GviDeleteGizmoFolderQuery(DataSourceParameters dsParameters, String uuid, OlapDocsGizmoEntityType type, String path) {
		// The type comes from the caller and is stored by the base class, so one class serves
		// every gizmo type.
		super(dsParameters, uuid, type);
		this.path = path;
	}

	@Override
	public String getUserFriendlyTypeName() {
		return "GVI Delete " + type;
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
		// The deleteFolder operation is checked, not delete, so rights for removing single gizmos
		// do not cover folders.
		assertGizmoWriteAccess(perms, type, OlapDocsGizmoEntityOperation.deleteFolder);
	}
	
	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
		return deleteGizmoFolder(queryContext, type, path);
	}
}
