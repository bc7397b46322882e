package rallemex.dorvefen.authorizationx.permissions.schema;

import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.cluster.shared.perms.S_FactNotCreatedPermsDef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapPerspectiveCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * Placeholder of the permissions of a role on a schema until they are created (on demand, e.g.
 * after the schema is loaded): nothing is authorized meanwhile.
 */
public class OlapRoleSchemaNotCreatedPermissions extends OlapRoleSchemaPermissions {

    public OlapRoleSchemaNotCreatedPermissions(OlapSchema schema) {
        super(schema);
    }

    @Override
    public boolean isCreated() {
        // This is the only place the base class default true is overridden; the subclasses below
        // inherit false.
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isCubeAuthorized(OlapCube cube) {
        return false;
    }

    @Override
    public boolean isPerspectiveAuthorized(OlapPerspectiveCube cube) {
        return false;
    }

    @Override
    public IOlapCubePermission getCubePermissions(OlapCube cube) {
        // Every measure group is refused, not only the cubes reported unauthorized above.
        return NO_MEASURE_GROUP;
    }

    @Override
    public boolean isSetAuthorized(String setName) {
        return false;
    }

    @Override
    public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource<?> dataSource) {
        // Sets and reporting data sources are refused too, so nothing from the schema is visible
        // until the real permissions replace this one.
        return false;
    }

    @Override
    public S_FactPermsDef createClusterPerms() {
        return new S_FactNotCreatedPermsDef();
    }
}
