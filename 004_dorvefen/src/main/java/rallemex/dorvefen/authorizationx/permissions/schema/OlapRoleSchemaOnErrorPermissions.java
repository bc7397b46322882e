package rallemex.dorvefen.authorizationx.permissions.schema;

import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.cluster.shared.perms.S_FactOnErrorPermsDef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapPerspectiveCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The permissions of a role whose definition could not be applied to the schema: nothing is
 * authorized and the errors are kept (reported to the user).
 */
public class OlapRoleSchemaOnErrorPermissions extends OlapRoleSchemaPermissions {

    private final String roleName;

    private final List<OlapContextualError> errors;

    public OlapRoleSchemaOnErrorPermissions(String roleName, OlapSchema schema, List<OlapContextualError> errors) {
        super(schema);
        this.roleName = roleName;
        // The errors are copied before being wrapped, so later changes to the caller's list do not
        // show here. A null list throws.
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public OlapRoleSchemaOnErrorPermissions(String roleName, OlapSchema schema, String message) {
        // A bare message becomes a single error with the unexpected error code.
        this(roleName, schema, List.of(new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR, message)));
    }

    public String getRoleName() {
        return roleName;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isError() {
        // Unlike the not-created placeholder, isCreated stays true here, so an error role counts
        // as created.
        return true;
    }

    @Override
    public List<OlapContextualError> getErrors() {
        return errors;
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
        // Every measure group is refused, in line with the cubes and perspectives above.
        return NO_MEASURE_GROUP;
    }

    @Override
    public boolean isSetAuthorized(String setName) {
        return false;
    }

    @Override
    public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource<?> dataSource) {
        return false;
    }

    @Override
    public S_FactPermsDef createClusterPerms() {
        // This gets its own cluster definition, so the error state is told apart from the
        // not-created one.
        return new S_FactOnErrorPermsDef();
    }
}
