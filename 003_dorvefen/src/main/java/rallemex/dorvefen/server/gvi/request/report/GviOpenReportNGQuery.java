/*
 * Opens a dashboard gizmo by delegating to the inherited getGizmo with the DASHBOARD type. A null
 * or empty path is stored as an empty string, so getGizmo always receives a non-null path.
 * withAuthSchema is passed through unchanged, and assertAccessRights demands read access.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import org.jetbrains.annotations.Nullable;

// ---------------------------------------------------------------
public class GviOpenReportNGQuery
	extends GviAbstractReportGizmosQuery
{
	private final String path;
	private final boolean withAuthSchema;

	// -----------------------------------------------------------
	public GviOpenReportNGQuery( DataSourceParameters dsParameters, String uuid, @Nullable String path, boolean withAuthSchema )
	{
		super( dsParameters, uuid, OlapDocsGizmoEntityType.DASHBOARD );

		// Null and "" both end up as ""; what an empty path selects is left to getGizmo.
		this.path = CdStringUtils.isNotEmpty( path ) ? path : "";
		this.withAuthSchema = withAuthSchema;
	}

	@Override
	public String getUserFriendlyTypeName()
	{
		return "GVI Open Report (NG)";
	}

	@Override
	protected void assertAccessRights( OlapRoleApplicationPermissions perms )
	  throws OlapRoleAuthorizationException
	{
		assertReadAccess( perms );
	}

	@Override
	protected GviResponse doExecute( GviQueryContext queryContext ) 
    throws OlapDocsErrorException, TypeMismatchException
	{
		// The entity type is supplied again here, alongside the one given to the super
		// constructor.
		return getGizmo( queryContext, OlapDocsGizmoEntityType.DASHBOARD, path, withAuthSchema );
	}

}
