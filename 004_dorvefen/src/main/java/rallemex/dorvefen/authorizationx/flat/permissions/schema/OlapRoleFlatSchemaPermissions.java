package rallemex.dorvefen.authorizationx.flat.permissions.schema;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAccess;
import rallemex.dorvefen.authorizationx.permissions.dimension.OlapRoleDimensionPermissions;
import rallemex.dorvefen.authorizationx.permissions.hierarchy.OlapRoleHierarchyPermissions;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaPermissions;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of a role on a schema defined by a flat authorization: denied dimensions and
 * hierarchies, member filters per hierarchy and a fact filter.
 */
public class OlapRoleFlatSchemaPermissions extends OlapRoleSchemaPermissions {

    private final OlapRoleAccess access;

    private final boolean drillthroughDenied;

    private final OlapRoleFlatSchemaFactFilter factFilter;

    private final Set<OlapDimension> deniedDimensions;

    /**
     * Holds only non-denied dimensions; getDimensionPermissions falls back to full permissions for
     * a dimension missing here.
     */
    private final Map<OlapDimension, IOlapDimensionPermission> dimensionPermissions = new HashMap<>();

    /**
     * The filters that restrict something, by hierarchy.
     */
    private final Map<OlapHierarchy, OlapRoleFlatHierarchyMemberFilter> memberFilters = new LinkedHashMap<>();

    private final IOlapDimensionsPermission dimensionsPermissions;

    /**
     * The same permissions with another fact filter (i.e. the facts changed, not the members).
     */
    private OlapRoleFlatSchemaPermissions(OlapRoleFlatSchemaPermissions other, OlapRoleFlatSchemaFactFilter factFilter) {
        // The copy shares the denied dimensions, member filters and dimensions permissions with
        // the original; only the fact filter differs.
        super(other.schema);
        this.access = other.access;
        this.drillthroughDenied = other.drillthroughDenied;
        this.factFilter = factFilter;
        this.deniedDimensions = other.deniedDimensions;
        this.dimensionPermissions.putAll(other.dimensionPermissions);
        this.memberFilters.putAll(other.memberFilters);
        this.dimensionsPermissions = other.dimensionsPermissions;
    }

    public OlapRoleFlatSchemaPermissions(OlapSchema schema, OlapRoleAccess access, boolean drillthroughDenied, OlapRoleFlatSchemaFactFilter factFilter,
                                         Set<OlapDimension> deniedDimensions, Set<OlapHierarchy> deniedHierarchies,
                                         Map<OlapHierarchy, OlapRoleFlatHierarchyMemberFilter> memberFilters) {
        super(schema);
        this.access = access;
        this.drillthroughDenied = drillthroughDenied;
        this.factFilter = factFilter;
        // Copied because dimensions left with no hierarchy are added below; the caller's set stays
        // unchanged.
        this.deniedDimensions = new HashSet<>(deniedDimensions);

        for (Map.Entry<OlapHierarchy, OlapRoleFlatHierarchyMemberFilter> entry : memberFilters.entrySet()) {
            // Filters that restrict nothing are dropped, so a key in memberFilters always means a
            // real restriction.
            if (!entry.getValue().isNotFiltering()) {
                this.memberFilters.put(entry.getKey(), entry.getValue());
            }
        }

        for (OlapDimension dimension : schema.getDimensions()) {
            if (this.deniedDimensions.contains(dimension)) {
                continue;
            }
            boolean restricted = false;
            final Map<OlapHierarchy, IOlapHierarchyPermission> authorizedHierarchies = new LinkedHashMap<>();
            for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                // A denied hierarchy is left out of the dimension's hierarchies and marks the
                // dimension restricted.
                if (deniedHierarchies.contains(hierarchy)) {
                    restricted = true;
                    continue;
                }
                final OlapRoleFlatHierarchyMemberFilter filter = this.memberFilters.get(hierarchy);
                if (filter == null) {
                    // An unfiltered hierarchy keeps all its permissions.
                    authorizedHierarchies.put(hierarchy, hierarchy.getAllPermissions());
                    continue;
                }
                final Set<OlapLevel> authorizedLevels = new HashSet<>();
                for (OlapLevel level : hierarchy.getLevels()) {
                    // A level the filter rejects is hidden and makes the dimension restricted.
                    // Member-only restrictions keep every level and are enforced by the member
                    // filter instead.
                    if (filter.isAccepting(level)) {
                        authorizedLevels.add(level);
                    } else {
                        restricted = true;
                    }
                }
                authorizedHierarchies.put(hierarchy, new OlapRoleHierarchyPermissions(authorizedLevels));
            }
            if (authorizedHierarchies.isEmpty()) {
                // no hierarchy left: the dimension is not visible at all
                this.deniedDimensions.add(dimension);
            } else {
                // An unrestricted dimension keeps its full permissions rather than a copy listing
                // every hierarchy.
                this.dimensionPermissions.put(dimension, restricted
                        ? new OlapRoleDimensionPermissions(dimension, authorizedHierarchies)
                        : dimension.getAllPermissions());
            }
        }

        // Null when no hierarchy is filtered, so no filter is ever applied in that case.
        final OlapMemberFilter memberFilter = this.memberFilters.isEmpty() ? null : new HierarchiesMemberFilter();
        // Built once and shared by every cube of the schema; the cube argument below is ignored.
        this.dimensionsPermissions = new IOlapDimensionsPermission() {
            @Override
            public boolean isDimensionAuthorized(OlapDimension dimension) {
                return !OlapRoleFlatSchemaPermissions.this.deniedDimensions.contains(dimension);
            }

            @Override
            public IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension) {
                final IOlapDimensionPermission permission = dimensionPermissions.get(dimension);
                return permission != null ? permission : dimension.getAllPermissions();
            }

            @Override
            @Nullable
            public OlapMemberFilter getMemberFilter() {
                return memberFilter;
            }

            @Override
            @Nullable
            public OlapMemberFilter getInvisibleMemberFilter() {
                // This role hides no members while keeping them invisible; only the member filter
                // applies.
                return null;
            }

            @Override
            public OlapNameContext getNamingContext(OlapRequestNamesContext requestNameContext) {
                return requestNameContext;
            }
        };
    }

    public OlapRoleFlatSchemaPermissions copyForIncrementalLoad(OlapSchemaIncrLoadInfo incrLoadInfo) {
        // Only the facts change on an incremental load; members and dimensions are kept as they
        // are.
        return new OlapRoleFlatSchemaPermissions(this, factFilter.copyForIncrementalLoad(incrLoadInfo));
    }

    public OlapRoleFlatSchemaPermissions copyForLoadPartitions(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        return new OlapRoleFlatSchemaPermissions(this, factFilter.copyForLoadPartitions(loadPartitionsInfo));
    }

    public OlapRoleFlatSchemaPermissions copyForUnloadPartitions(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        return new OlapRoleFlatSchemaPermissions(this, factFilter.copyForUnloadPartitions(unloadPartitionsInfo));
    }

    @Override
    public boolean isReadOnly() {
        // Read-only unless the access allows writing.
        return !access.isWrite();
    }

    @Override
    public boolean isDrillthroughDenied() {
        return drillthroughDenied;
    }

    @Override
    public IOlapDimensionsPermission getDimensionsPermissions(@Nullable OlapCube cube) {
        return dimensionsPermissions;
    }

    @Override
    public S_FactPermsDef createClusterPerms() {
        return factFilter.createClusterSchemaSecurityPermsDef();
    }

    /**
     * Dispatches to the filter of the member's hierarchy; the members of the other hierarchies are
     * accepted.
     */
    private class HierarchiesMemberFilter implements OlapMemberFilter {
        @Override
        public String getName() {
            return "role-flat:" + schema.getName();
        }

        @Override
        public boolean isAccepting(OlapMember member) {
            final OlapRoleFlatHierarchyMemberFilter filter = memberFilters.get(member.getHierarchy());
            return filter == null || filter.isAccepting(member);
        }

        @Override
        public boolean isAccepting(OlapLevel level) {
            final OlapRoleFlatHierarchyMemberFilter filter = memberFilters.get(level.getHierarchy());
            return filter == null || filter.isAccepting(level);
        }

        @Override
        public boolean isNotFiltering(OlapHierarchy hierarchy) {
            // Matches isAccepting: a hierarchy without a filter accepts everything.
            return !memberFilters.containsKey(hierarchy);
        }
    }
}
