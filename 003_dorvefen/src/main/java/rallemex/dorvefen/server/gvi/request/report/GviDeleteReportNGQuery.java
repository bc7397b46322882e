/*
 * Deletes a single gizmo in the gizmo store under the DASHBOARD entity type fixed by the
 * constructor. The caller needs general write rights. The path goes to the inherited deleteGizmo,
 * whose response is returned unchanged.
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

public class GviDeleteReportNGQuery extends GviAbstractReportGizmosQuery {
	private final String path;
	
	public GviDeleteReportNGQuery(DataSourceParameters dsParameters, String uuid, String path) {
		// Every instance uses DASHBOARD, so deleteGizmo always gets that type.
		super(dsParameters, uuid, OlapDocsGizmoEntityType.DASHBOARD);
		this.path = path;
	}

	@Override
	public String getUserFriendlyTypeName() {
		return "GVI Delete Report";
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
		assertWriteAccess(perms);
	}
	
	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
		// type is the inherited field, set to DASHBOARD in the constructor.
		return deleteGizmo(queryContext, type, path);
	}
}
