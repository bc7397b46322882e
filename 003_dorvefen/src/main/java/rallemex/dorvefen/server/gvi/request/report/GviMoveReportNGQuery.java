/*
 * Moves a dashboard gizmo by delegating all work to the inherited moveGizmo, with the entity type
 * fixed to DASHBOARD. The constructor turns empty optional target values into null, so moveGizmo
 * sees either a real value or null for each. assertAccessRights demands write access.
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
public class GviMoveReportNGQuery
	extends GviAbstractReportGizmosQuery
{
	/**
	 * Passed unchanged to moveGizmo; how it treats an existing target is decided there.
	 */
	private final boolean overwrite;
	private final String path;
	@Nullable
	private final String nameTo;
	@Nullable
	private final String pathTo;

	// -----------------------------------------------------------
	public GviMoveReportNGQuery( DataSourceParameters dsParameters
									, String uuid
									, boolean overwrite
									, String path
									, @Nullable String nameTo
									, @Nullable String pathTo )
	{
		super( dsParameters, uuid, OlapDocsGizmoEntityType.DASHBOARD );

		this.overwrite = overwrite;
		this.path = path;
		// Null and empty strings both become null; for example, a nameTo of "" is stored as null.
		// An empty parameter therefore counts the same as an absent one, and the same holds for
		// pathTo.
		this.nameTo = CdStringUtils.isNotEmpty( nameTo ) ? nameTo : null;
		this.pathTo = CdStringUtils.isNotEmpty( pathTo ) ? pathTo : null;
	}

	@Override
	public String getUserFriendlyTypeName()
	{
		return "GVI Move Report (NG)";
	}

	@Override
	protected void assertAccessRights( OlapRoleApplicationPermissions perms )
	  throws OlapRoleAuthorizationException
	{
		assertWriteAccess( perms );
	}

	@Override
	protected GviResponse doExecute( GviQueryContext queryContext )
    throws OlapDocsErrorException, TypeMismatchException
	{
		// The DASHBOARD type is supplied here again, alongside the one already given to the super
		// constructor.
		return moveGizmo( queryContext, 
							   OlapDocsGizmoEntityType.DASHBOARD,
							   overwrite,
							   path,
							   nameTo,
							   pathTo );		
	}

}
