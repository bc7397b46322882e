/*
 * Saves an application-local entity through the base class's shared gizmo save path, which is
 * constructed for the APPLICATION gizmo entity type. The access check treats saveAs and rename as
 * creating a new entity and every other mode as writing to an existing one. doExecute then
 * translates the request's save mode into the gizmo save mode. It hands the path, optional name,
 * content and overwrite flag to saveGizmo, whose result is returned as is.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.common.gvi.GviConstants;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoSaveMode;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import org.jetbrains.annotations.Nullable;

public class GviSaveAppLocalEntityNGQuery extends GviAbstractReportGizmosQuery {

  private final OlapDocsAppLocalEntityType type_;
  private final String path, content;
  private final boolean overwrite;
  /**
   * Optional; null is forwarded to saveGizmo without a check.
   */
  @Nullable
  private final String name;
  private final GviConstants.SaveAppLocalEntityMode mode;

  public GviSaveAppLocalEntityNGQuery(DataSourceParameters dsParameters, String uuid,
      OlapDocsAppLocalEntityType type, String path, String content,
      boolean overwrite, @Nullable String name, GviConstants.SaveAppLocalEntityMode mode) {

    super(dsParameters, uuid, OlapDocsGizmoEntityType.APPLICATION);

    type_ = type;
    this.path = path;
    this.content = content;
    this.overwrite = overwrite;
    this.name = name;
    this.mode = mode;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Save " + type + " (NG)";
  }

  @Override
  protected void assertAccessRights(final OlapRoleApplicationPermissions perms)
      throws OlapRoleAuthorizationException {

    boolean isForCreate = mode == GviConstants.SaveAppLocalEntityMode.saveAs ||
        mode == GviConstants.SaveAppLocalEntityMode.rename;
    assertAppLocalEntityWriteAccess(perms, type_, isForCreate);
  }

  @Override
  protected GviResponse doExecute(final GviQueryContext queryContext)
      throws OlapDocsErrorException, TypeMismatchException {

    // Maps by constant name with Enum.valueOf, so each SaveAppLocalEntityMode constant needs a
    // same-named OlapDocsGizmoSaveMode constant, or an IllegalArgumentException is thrown here.
    OlapDocsGizmoSaveMode modeG = OlapDocsGizmoSaveMode.valueOf(mode.name());
    return saveGizmo(queryContext, type, modeG, overwrite, path, name, content);
  }
}
