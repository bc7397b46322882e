package rallemex.dorvefen.olap.goodies.perspective.permissions;

import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapPerspectiveCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspective;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspectiveMemberFilter;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of a role on a schema with perspectives: the role's permissions, and on top of
 * them the cubes the default perspective hides, and the dimensions and members the perspective of
 * a cube (else the default one) hides, with the names it gives. The security checks use the role's
 * permissions.
 */
public class OlapPerspectiveSchemaPermission implements IOlapSchemaPermission {

    private final OlapSchema schema;
    private final IOlapSchemaPermission rolePermission;
    @Nullable
    private final OlapPerspective defaultPerspective;
    /**
     * One wrapper is cached per perspective and per role dimensions permission, so its filter and
     * names are built once. Entries are never removed. ConcurrentHashMap lets requests share the
     * cache.
     */
    private final Map<OlapPerspective, Map<IOlapDimensionsPermission, IOlapDimensionsPermission>> perspectiveDimensionsPermissions = new ConcurrentHashMap<>();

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
        // Security checks get the role's permissions alone, without what the perspective hides.
        return rolePermission;
    }

    @Override
    public boolean isCubeAuthorized(OlapCube cube) {
        // A cube hidden by the default perspective is refused whatever the role allows. Otherwise
        // the role decides.
        if (defaultPerspective != null && !defaultPerspective.isVisible(cube)) {
            return false;
        }
        return rolePermission.isCubeAuthorized(cube);
    }

    @Override
    public boolean isPerspectiveAuthorized(OlapPerspectiveCube cube) {
        // Perspective cubes are authorized by the role alone.
        return rolePermission.isPerspectiveAuthorized(cube);
    }

    @Override
    public IOlapCubePermission getCubePermissions(OlapCube cube) {
        return rolePermission.getCubePermissions(cube);
    }

    @Override
    public IOlapDimensionsPermission getDimensionsPermissions(@Nullable OlapCube cube) {
        final IOlapDimensionsPermission permissions = rolePermission.getDimensionsPermissions(cube);
        // The cube's own perspective takes precedence. A null cube, or a cube without a
        // perspective, falls back to the default perspective. With neither, the role's permissions
        // are returned unchanged.
        final OlapPerspective perspective = cube != null && cube.getPerspective() != null ? cube.getPerspective() : defaultPerspective;
        if (perspective == null) {
            return permissions;
        }
        // The inner p is the role's permissions, used as the key of the inner map.
        return perspectiveDimensionsPermissions.computeIfAbsent(perspective, p -> new ConcurrentHashMap<>())
                .computeIfAbsent(permissions, p -> new PerspectiveDimensionsPermission(p, perspective));
    }

    /**
     * The role's permissions on the dimensions, less what the perspective hides; the names are
     * those the perspective gives.
     */
    private static final class PerspectiveDimensionsPermission implements IOlapDimensionsPermission {
        private final IOlapDimensionsPermission permissions;
        private final OlapPerspective perspective;
        private final OlapMemberFilter memberFilter;
        private final OlapRequestNamesContext namesContext;

        PerspectiveDimensionsPermission(IOlapDimensionsPermission permissions, OlapPerspective perspective) {
            this.permissions = permissions;
            this.perspective = perspective;
            final OlapMemberFilter roleFilter = permissions.getMemberFilter();
            final OlapPerspectiveMemberFilter perspectiveFilter = perspective.getMemberFilter();
            // Without a role filter the perspective filter is used alone. Otherwise a member or
            // level must be accepted by both.
            this.memberFilter = roleFilter == null ? perspectiveFilter : new OlapMemberFilter() {
                @Override
                public String getName() {
                    // A role filter "R" and a perspective "P" give the name "R + P".
                    return roleFilter.getName() + " + " + perspectiveFilter.getName();
                }

                @Override
                public boolean isAccepting(OlapMember member) {
                    return roleFilter.isAccepting(member) && perspectiveFilter.isAccepting(member);
                }

                @Override
                public boolean isAccepting(OlapLevel level) {
                    return roleFilter.isAccepting(level) && perspectiveFilter.isAccepting(level);
                }

                @Override
                @Nullable
                public OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy) {
                    // The perspective's default member wins over the role's.
                    final OlapMember member = perspectiveFilter.getRedefinedDefaultMember(hierarchy);
                    return member != null ? member : roleFilter.getRedefinedDefaultMember(hierarchy);
                }
            };
            this.namesContext = new OlapRequestNamesContext(perspective.getRenames());
        }

        @Override
        public boolean isDimensionAuthorized(OlapDimension dimension) {
            // A dimension hidden by the perspective is refused even if the role authorizes it.
            return perspective.isVisible(dimension) && permissions.isDimensionAuthorized(dimension);
        }

        @Override
        public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
            return permissions.getDimensionPermissions(dimension);
        }

        @Override
        public OlapMemberFilter getMemberFilter() {
            return memberFilter;
        }

        @Override
        @Nullable
        public OlapMemberFilter getInvisibleMemberFilter() {
            // The perspective is not applied here: the role's filter is returned as it is.
            return permissions.getInvisibleMemberFilter();
        }

        @Override
        public OlapNameContext getNamingContext(OlapRequestNamesContext requestNameContext) {
            // The request's names context is ignored; the perspective's renames always apply.
            return namesContext;
        }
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
