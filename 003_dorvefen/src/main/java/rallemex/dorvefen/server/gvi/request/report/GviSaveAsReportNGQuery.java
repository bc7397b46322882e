/*
 * Saves a dashboard under a new path and name by delegating to the base class's gizmo save path in
 * saveAs mode. The DASHBOARD entity type is fixed both in the constructor and in the call. It
 * needs plain write access, and its result is whatever saveGizmo returns, so all response
 * formatting and error handling live in the base class.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoSaveMode;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviSaveAsReportNGQuery extends GviAbstractReportGizmosQuery {

  private final boolean overwrite;
  /**
   * report holds the content to store and is passed as saveGizmo's content argument after path and
   * name.
   */
  private final String path, name, report;

  public GviSaveAsReportNGQuery(DataSourceParameters dsParameters, final String uuid,
      boolean overwrite, String path, String name, String report) {

    super(dsParameters, uuid, OlapDocsGizmoEntityType.DASHBOARD);
    this.overwrite = overwrite;
    this.path = path;
    this.name = name;
    this.report = report;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Save As Report (NG)";
  }

  @Override
  protected void assertAccessRights(final OlapRoleApplicationPermissions perms)
      throws OlapRoleAuthorizationException {

    assertWriteAccess(perms);
  }

  @Override
  protected GviResponse doExecute(final GviQueryContext queryContext)
      throws OlapDocsErrorException, TypeMismatchException {

    return saveGizmo(queryContext, OlapDocsGizmoEntityType.DASHBOARD,
        OlapDocsGizmoSaveMode.saveAs, overwrite, path, name, report);
  }
}
