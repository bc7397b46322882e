/*
 * Deletes an app-local entity through the gizmo store, with the constructor fixing the store's
 * entity type to APPLICATION. The permission check uses the caller-supplied app-local entity type
 * held in type_, while the display name and the deleteGizmo call use the inherited type. The path
 * is handed to deleteGizmo as is.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviDeleteAppLocalEntityNGQuery extends GviAbstractReportGizmosQuery {
	/**
	 * The trailing underscore keeps this field apart from the inherited type; only
	 * assertAccessRights reads it.
	 */
	private final OlapDocsAppLocalEntityType type_;
	private final String path;
	
	public GviDeleteAppLocalEntityNGQuery(DataSourceParameters dsParameters, String uuid, OlapDocsAppLocalEntityType type, String path) {
		super(dsParameters, uuid, OlapDocsGizmoEntityType.APPLICATION);
		this.type_ = type;
		this.path = path;
	}

	@Override
	public String getUserFriendlyTypeName() {
		// Reads the inherited type, here APPLICATION, not type_.
		return "GVI Delete " + type + " (NG)";
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
		// Write access is checked for the specific app-local entity type; the false flag is passed
		// through unchanged.
		assertAppLocalEntityWriteAccess(perms, type_, false);
	}
	
	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
		return deleteGizmo(queryContext, type, path);
	}
}
