package rallemex.dorvefen.olap.entity.permissions;

import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapPerspectiveCube;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of a role on a schema (cubes, dimensions, sets, data sources ...).
 */
public interface IOlapSchemaPermission {
  OlapSchema getSchema();

  /**
   * Identifies the permissions (e.g. in the keys of the result caches).
   */
  String getUuid();

  boolean isReadOnly();

  /**
   * Created once the permissions definition has been resolved against the schema.
   */
  boolean isCreated();

  /**
   * The permissions definition has errors: no access is given.
   */
  boolean isError();

  /**
   * The errors behind isError.
   */
  List<OlapContextualError> getErrors();

  /**
   * Whether the permissions can be updated incrementally (i.e. on schema incremental load).
   */
  boolean isIncremental();

  /**
   * The permissions updated for the role after an incremental load of the schema; the permissions
   * that are not incremental are returned as they are.
   */
  default IOlapSchemaPermission increment(String roleName) {
    // By default the same instance is returned and roleName is not used.
    return this;
  }

  /**
   * The permissions used for the security checks (e.g. the underlying ones for a perspective).
   */
  IOlapSchemaPermission security();

  boolean isCubeAuthorized(OlapCube cube);

  /**
   * Perspectives are checked by their own method, apart from isCubeAuthorized.
   */
  boolean isPerspectiveAuthorized(OlapPerspectiveCube cube);

  IOlapCubePermission getCubePermissions(OlapCube cube);

  /**
   * The dimensions permissions for the cube; all the dimensions of the schema when null.
   */
  IOlapDimensionsPermission getDimensionsPermissions(@Nullable OlapCube cube);

  /**
   * Sets are checked by name.
   */
  boolean isSetAuthorized(String setName);

  boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource<?> dataSource);

  /**
   * The facts permissions as sent to the cluster nodes.
   */
  S_FactPermsDef createClusterPerms();
}
