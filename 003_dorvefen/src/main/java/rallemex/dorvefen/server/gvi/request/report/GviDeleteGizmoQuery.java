/*
 * Deletes a single gizmo of a caller-chosen entity type at the given path. Before deleteGizmo
 * runs, the rights are checked for a write of that type with the delete operation. The inherited
 * helper's response is returned as is.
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

public class GviDeleteGizmoQuery extends GviAbstractReportGizmosQuery {
	private final String path;
	
	public GviDeleteGizmoQuery(DataSourceParameters dsParameters, String uuid, OlapDocsGizmoEntityType type, String path) {
		// Whatever type is passed here drives the display name, the permission check and the
		// deletion alike.
		super(dsParameters, uuid, type);
		this.path = path;
	}

	@Override
	public String getUserFriendlyTypeName() {
		return "GVI Delete " + type;
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
		// The delete operation is checked, not deleteFolder, keeping this apart from
		// GviDeleteGizmoFolderQuery.
		assertGizmoWriteAccess(perms, type, OlapDocsGizmoEntityOperation.delete);
	}
	
	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
		return deleteGizmo(queryContext, type, path);
	}
}
