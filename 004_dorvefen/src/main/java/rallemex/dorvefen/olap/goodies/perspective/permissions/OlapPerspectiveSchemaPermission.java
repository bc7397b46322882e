package rallemex.dorvefen.olap.goodies.perspective.permissions;

import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapPerspectiveCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspective;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of a role on a schema with perspectives: the role's permissions, and on top of
 * them the cubes the default perspective hides. The security checks use the role's permissions.
 */
public class OlapPerspectiveSchemaPermission implements IOlapSchemaPermission {

    private final OlapSchema schema;
    private final IOlapSchemaPermission rolePermission;
    @Nullable
    private final OlapPerspective defaultPerspective;

    public OlapPerspectiveSchemaPermission(OlapSchema schema, IOlapSchemaPermission rolePermission, @Nullable OlapPerspective defaultPerspective) {
        this.schema = schema;
        this.rolePermission = rolePermission;
        this.defaultPerspective = defaultPerspective;
    }

    @Nullable
    public OlapPerspective getDefaultPerspective() {
        return defaultPerspective;
    }

    @Override
    public OlapSchema getSchema() {
        return schema;
    }

    @Override
    public String getUuid() {
        return rolePermission.getUuid();
    }

    @Override
    public boolean isReadOnly() {
        return rolePermission.isReadOnly();
    }

    @Override
    public boolean isCreated() {
        return rolePermission.isCreated();
    }

    @Override
    public boolean isError() {
        return rolePermission.isError();
    }

    @Override
    public List<OlapContextualError> getErrors() {
        return rolePermission.getErrors();
    }

    @Override
    public boolean isIncremental() {
        return rolePermission.isIncremental();
    }

    @Override
    public IOlapSchemaPermission security() {
        return rolePermission;
    }

    @Override
    public boolean isCubeAuthorized(OlapCube cube) {
        if (defaultPerspective != null && !defaultPerspective.isVisible(cube)) {
            return false;
        }
        return rolePermission.isCubeAuthorized(cube);
    }

    @Override
    public boolean isPerspectiveAuthorized(OlapPerspectiveCube cube) {
        return rolePermission.isPerspectiveAuthorized(cube);
    }

    @Override
    public IOlapCubePermission getCubePermissions(OlapCube cube) {
        return rolePermission.getCubePermissions(cube);
    }

    @Override
    public IOlapDimensionsPermission getDimensionsPermissions(@Nullable OlapCube cube) {
        return rolePermission.getDimensionsPermissions(cube);
    }

    @Override
    public boolean isSetAuthorized(String setName) {
        return rolePermission.isSetAuthorized(setName);
    }

    @Override
    public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource<?> dataSource) {
        return rolePermission.isReportingDataSourceAuthorized(dataSource);
    }

    @Override
    public S_FactPermsDef createClusterPerms() {
        return rolePermission.createClusterPerms();
    }
}
