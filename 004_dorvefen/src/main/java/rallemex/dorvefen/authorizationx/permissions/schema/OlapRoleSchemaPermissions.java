package rallemex.dorvefen.authorizationx.permissions.schema;

import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapPerspectiveCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the permissions of a role on a schema; by default every entity is authorized (the
 * restricted permissions override what they restrict). As dimensions permissions, it answers for
 * all the dimensions of the schema.
 */
public abstract class OlapRoleSchemaPermissions implements IOlapSchemaPermission, IOlapDimensionsPermission {

    /**
     * Every measure group authorized.
     */
    protected static final IOlapCubePermission ALL_MEASURE_GROUPS = measureGroupName -> true;

    /**
     * Nothing authorized.
     */
    protected static final IOlapCubePermission NO_MEASURE_GROUP = measureGroupName -> false;

    /**
     * Every dimension authorized, no member filtered.
     */
    protected static final IOlapDimensionsPermission ALL_DIMENSIONS = new IOlapDimensionsPermission() {
        // These shared instances grant everything. A null member filter below means no member is
        // filtered out, not that the filter is unknown.
        @Override
        public boolean isDimensionAuthorized(OlapDimension dimension) {
            return true;
        }

        @Override
        public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
            return dimension.getAllPermissions();
        }

        @Override
        @Nullable
        public OlapMemberFilter getMemberFilter() {
            return null;
        }

        @Override
        @Nullable
        public OlapMemberFilter getInvisibleMemberFilter() {
            return null;
        }

        @Override
        public OlapNameContext getNamingContext(OlapRequestNamesContext requestNameContext) {
            // The request context is returned unchanged, so the role adds no naming of its own.
            return requestNameContext;
        }
    };

    protected final OlapSchema schema;

    /**
     * This is random per instance. Two permission objects built for the same schema and role still
     * get different identifiers.
     */
    private final String uuid = UUID.randomUUID().toString();

    protected OlapRoleSchemaPermissions(OlapSchema schema) {
        this.schema = schema;
    }

    @Override
    public OlapSchema getSchema() {
        return schema;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isCreated() {
        return true;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public List<OlapContextualError> getErrors() {
        return Collections.emptyList();
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public IOlapSchemaPermission security() {
        // The permissions act as their own security object.
        return this;
    }

    /**
     * Whether the role may drillthrough.
     */
    public boolean isDrillthroughDenied() {
        // The default is false, so drillthrough is allowed unless a subclass overrides this.
        return false;
    }

    @Override
    public boolean isCubeAuthorized(OlapCube cube) {
        return true;
    }

    @Override
    public boolean isPerspectiveAuthorized(OlapPerspectiveCube cube) {
        return true;
    }

    @Override
    public IOlapCubePermission getCubePermissions(OlapCube cube) {
        return ALL_MEASURE_GROUPS;
    }

    @Override
    public IOlapDimensionsPermission getDimensionsPermissions(@Nullable OlapCube cube) {
        // The default ignores the cube. Subclasses that restrict dimensions override this, and
        // every dimension method below follows from it.
        return ALL_DIMENSIONS;
    }

    @Override
    public boolean isDimensionAuthorized(OlapDimension dimension) {
        // A null cube asks for the schema-wide dimension permissions. All five delegating methods
        // go through this same call.
        return getDimensionsPermissions(null).isDimensionAuthorized(dimension);
    }

    @Override
    public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
        return getDimensionsPermissions(null).getDimensionPermissions(dimension);
    }

    @Override
    @Nullable
    public OlapMemberFilter getMemberFilter() {
        return getDimensionsPermissions(null).getMemberFilter();
    }

    @Override
    @Nullable
    public OlapMemberFilter getInvisibleMemberFilter() {
        return getDimensionsPermissions(null).getInvisibleMemberFilter();
    }

    @Override
    public OlapNameContext getNamingContext(OlapRequestNamesContext requestNameContext) {
        return getDimensionsPermissions(null).getNamingContext(requestNameContext);
    }

    @Override
    public boolean isSetAuthorized(String setName) {
        return true;
    }

    @Override
    public boolean isReportingDataSourceAuthorized(OlapBuilderBaseDataSource<?> dataSource) {
        return true;
    }

    @Override
    public String toString() {
        // The name of the subclass shows the kind of permissions, for example an error placeholder
        // against created ones.
        return getClass().getSimpleName() + " [" + schema.getName() + "]";
    }
}
