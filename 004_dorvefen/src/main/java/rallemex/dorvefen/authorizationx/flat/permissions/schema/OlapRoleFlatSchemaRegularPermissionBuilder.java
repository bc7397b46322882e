package rallemex.dorvefen.authorizationx.flat.permissions.schema;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAccess;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.dorvefen.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasProfile;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationCurrent;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationMembersStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationTuplesStatement;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.naming.OlapDefaultNamesContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Builds the permissions of a role on a schema from the statements of its flat profile:
 * +/-tuples restrict the facts, +/-members the members (a level, hierarchy or dimension given
 * to -members is denied as a whole).
 */
public class OlapRoleFlatSchemaRegularPermissionBuilder {

    /**
     * The permissions built for a schema instance are kept for the same role and profile.
     */
    public static boolean SCHEMA_PERMISSIONS_CACHE_ACTIVATED = true;

    /**
     * Keyed weakly by schema instance, so entries go once the schema is no longer referenced
     * elsewhere. Each value maps the cache key to the permissions built. Guarded by synchronizing
     * on the map itself.
     */
    private static final Map<OlapSchema, Map<String, IOlapSchemaPermission>> CACHE = new WeakHashMap<>();

    private final OlapRoleDefinitionApplyValidationContext validationContext;

    private final OlapRoleDefinition roleDefinition;

    private final MdxAuthorizationSchemaExpression schemaProfile;

    private final OlapSchema schema;

    private final OlapRoleDefinitionErrorManager errorManager;

    private final Set<OlapDimension> deniedDimensions = new HashSet<>();

    private final Set<OlapHierarchy> deniedHierarchies = new HashSet<>();

    /**
     * Insertion order kept; filters are created on first use, one per hierarchy.
     */
    private final Map<OlapHierarchy, OlapRoleFlatHierarchyMemberFilter> memberFilters = new LinkedHashMap<>();

    public OlapRoleFlatSchemaRegularPermissionBuilder(OlapRoleDefinitionApplyValidationContext validationContext, OlapRoleDefinition roleDefinition,
                                                      OlapRoleFlatSchemasProfile schemasProfile, MdxAuthorizationSchemaExpression schemaProfile,
                                                      OlapSchema schema) {
        this.validationContext = validationContext;
        this.roleDefinition = roleDefinition;
        this.schemaProfile = schemaProfile;
        this.schema = schema;
        this.errorManager = validationContext.getErrorManager();
    }

    /**
     * Permissions are looked up in the cache first. On a miss they are built, and two threads may
     * both build; the later put wins.
     */
    public IOlapSchemaPermission createPermissions(OlapRoleAccess access, boolean drillthroughDenied) {
        final String cacheKey = SCHEMA_PERMISSIONS_CACHE_ACTIVATED ? cacheKey(access, drillthroughDenied) : null;
        if (cacheKey != null) {
            synchronized (CACHE) {
                final Map<String, IOlapSchemaPermission> cached = CACHE.get(schema);
                final IOlapSchemaPermission permissions = cached != null ? cached.get(cacheKey) : null;
                if (permissions != null) {
                    return permissions;
                }
            }
        }

        final OlapRoleFlatSchemaFactFilter factFilter = new OlapRoleFlatSchemaFactFilter(roleDefinition.getName(), schema, schemaProfile.getName());

        // Statements are applied in order, so a later statement overrides an earlier one, e.g.
        // "+members" on a dimension after "-members" on it lets the dimension through again.
        for (MdxAuthorizationStatement statement : schemaProfile.getStatements()) {
            if (statement instanceof MdxAuthorizationTuplesStatement) {
                final OlapEntity entity = evaluate(statement);
                factFilter.authorizeTuples(errorManager, (MdxAuthorizationTuplesStatement) statement, entity, false, Collections.emptyList());
            } else if (statement instanceof MdxAuthorizationMembersStatement) {
                authorizeMembers(statement.isPlus(), evaluate(statement));
            } else {
                // Other statement kinds are reported and skipped; the build goes on.
                errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "unexpected statement (" + statement.asMdx() + ")");
            }
        }

        // Filters are finished only after every statement has been applied, and before the
        // permissions read them.
        for (OlapRoleFlatHierarchyMemberFilter filter : memberFilters.values()) {
            filter.onBuildDone(errorManager);
        }
        factFilter.onBuildDone();

        final IOlapSchemaPermission permissions = new OlapRoleFlatSchemaPermissions(schema, access, drillthroughDenied, factFilter,
                deniedDimensions, deniedHierarchies, memberFilters);

        // Permissions built while the error manager holds any error are not cached, so the next
        // call rebuilds them and reports the errors again.
        if (cacheKey != null && !errorManager.hasErrors()) {
            synchronized (CACHE) {
                CACHE.computeIfAbsent(schema, s -> new HashMap<>()).put(cacheKey, permissions);
            }
        }
        return permissions;
    }

    /**
     * The key covers the role name, access, drillthrough flag, and each statement's MDX with its
     * current hierarchy. Two statements with the same text but different current hierarchies then
     * give different keys.
     */
    private String cacheKey(OlapRoleAccess access, boolean drillthroughDenied) {
        final StringBuilder key = new StringBuilder();
        key.append(roleDefinition.getName()).append('|').append(access).append('|').append(drillthroughDenied);
        for (MdxAuthorizationStatement statement : schemaProfile.getStatements()) {
            key.append('\n').append(statement.asMdx());
            final MdxAuthorizationCurrent current = statement.getCurrent();
            final OlapEntity hierarchy = current != null ? current.lookupCurrent("$currentHierarchy") : null;
            if (hierarchy instanceof OlapHierarchy) {
                key.append(" @").append(((OlapHierarchy) hierarchy).getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES));
            }
        }
        return key.toString();
    }

    private OlapEntity evaluate(MdxAuthorizationStatement statement) {
        // One request context per statement. Its session is destroyed in the finally block even
        // when the evaluation throws.
        final OlapEngineRequestContext requestContext = validationContext.createdOlapEngineContext__();
        try {
            final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
            // Evaluated against the schema's first cube with empty maps.
            return helper.executeFlatAuthorizationExpression(schema, schema.getFirstCube(), Collections.emptyMap(), Collections.emptyMap(),
                    statement.getCurrent(), statement.getMdxExpression());
        } finally {
            requestContext.getSessionContext().onSessionDestroyed();
        }
    }

    @SuppressWarnings("unchecked")
    private void authorizeMembers(boolean plus, OlapEntity entity) {
        // A level is accepted only with minus (denied level). "+members" on a level falls to the
        // error branch.
        if (entity instanceof OlapMember) {
            final OlapMember member = (OlapMember) entity;
            memberFilter(member.getHierarchy()).authorizeMember(errorManager, plus, false, member);
        } else if (entity instanceof OlapTupleSet) {
            final OlapTupleSet<OlapTuple> set = (OlapTupleSet<OlapTuple>) entity;
            final Set<OlapHierarchy> hierarchies = new HashSet<>();
            // First pass: every tuple must be a member. At the first non-member, an error is
            // reported and nothing from the set is applied.
            final OlapIterator<OlapTuple> it = set.getIterator(true);
            it.reset();
            OlapTuple tuple;
            while ((tuple = it.next()) != null) {
                if (!(tuple instanceof OlapMember)) {
                    errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "+members expects a set of members (actual:" + tuple.getFriendlyTypeName() + ")");
                    return;
                }
                hierarchies.add(((OlapMember) tuple).getHierarchy());
            }
            // A set within one hierarchy goes to its filter whole. A set spanning several
            // hierarchies goes member by member, each to its own filter. An empty set changes
            // nothing.
            if (hierarchies.size() == 1) {
                memberFilter(hierarchies.iterator().next()).authorizeMembers(errorManager, plus, false, (OlapTupleSet<OlapMember>) entity);
            } else {
                final OlapIterator<OlapTuple> members = set.getIterator(true);
                // The iterator is reset because the first pass has already consumed one.
                members.reset();
                while ((tuple = members.next()) != null) {
                    final OlapMember member = (OlapMember) tuple;
                    memberFilter(member.getHierarchy()).authorizeMember(errorManager, plus, false, member);
                }
            }
        } else if (entity instanceof OlapLevel && !plus) {
            final OlapLevel level = (OlapLevel) entity;
            memberFilter(level.getHierarchy()).addDeniedLevel(errorManager, level);
        } else if (entity instanceof OlapHierarchy) {
            if (plus) {
                // "+members" on a hierarchy only undoes an earlier denial; it adds no member
                // restriction.
                deniedHierarchies.remove(entity);
            } else {
                deniedHierarchies.add((OlapHierarchy) entity);
            }
        } else if (entity instanceof OlapDimension) {
            if (plus) {
                deniedDimensions.remove(entity);
            } else {
                deniedDimensions.add((OlapDimension) entity);
            }
        } else {
            errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, (plus ? "+" : "-") + "members expects a member/set expression (actual:" + entity.getFriendlyTypeName() + ")");
        }
    }

    /**
     * Creates the hierarchy's filter on first use, so a hierarchy named in no statement has no
     * filter.
     */
    private OlapRoleFlatHierarchyMemberFilter memberFilter(OlapHierarchy hierarchy) {
        return memberFilters.computeIfAbsent(hierarchy, OlapRoleFlatRegularHierarchyMemberFilter::new);
    }
}
