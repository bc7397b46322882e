package rallemex.dorvefen.authorizationx.flat.permissions.schema;

import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.dorvefen.olap.component.naming.OlapDefaultNamesContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

/**
 * The members of one hierarchy a role may access, built from the +/-members statements of a flat
 * authorization.
 */
public abstract class OlapRoleFlatHierarchyMemberFilter implements OlapMemberFilter {

    /**
     * Fixed at construction; a filter only ever judges members and levels of this hierarchy.
     */
    private final OlapHierarchy hierarchy;

    protected OlapRoleFlatHierarchyMemberFilter(OlapHierarchy hierarchy) {
        this.hierarchy = hierarchy;
    }

    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }

    @Override
    public String getName() {
        // Uses the default naming context so the name does not depend on the request's naming.
        return "role-flat:" + hierarchy.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES);
    }

    public abstract void addDeniedLevel(OlapRoleDefinitionErrorManager errorManager, OlapLevel level);

    /**
     * Plus adds the member, minus removes it; noDescendant limits the effect to the member itself.
     */
    public abstract void authorizeMember(OlapRoleDefinitionErrorManager errorManager, boolean plus, boolean noDescendant, OlapMember member);

    public abstract void authorizeMembers(OlapRoleDefinitionErrorManager errorManager, boolean plus, boolean noDescendant, OlapTupleSet<OlapMember> members);

    /**
     * Called once every statement has been applied.
     */
    public void onBuildDone(OlapRoleDefinitionErrorManager errorManager) {
    }

    @Override
    public abstract boolean isAccepting(OlapLevel level);

    @Override
    public abstract boolean isAccepting(OlapMember member);

    /**
     * True when the statements restrict neither levels nor members of the hierarchy.
     */
    public abstract Boolean isNotFiltering();

    @Override
    public boolean isNotFiltering(OlapHierarchy hierarchy) {
        // A filter never restricts another hierarchy, so it reports not filtering for any
        // hierarchy but its own.
        return hierarchy != this.hierarchy || isNotFiltering();
    }
}
