/*
 * Expands the members of a fact row into every member the row feeds. Each member is followed by
 * its ancestors when its own flag asks for rollup. Then come the non-base members the context
 * yields for it, each with its own ancestors. One path collects into an M_MemberList and the other
 * hands each member to a caller action. All-members and fact-hollow members are skipped. A member
 * that does not roll up, or is not a leaf, marks its hierarchy's standard rollup as broken.
 */
package rallemex.dorvefen.olap.facts;

import rallemex.common.collection.CdAction;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.builders.facts.IOlapBuilderFactMemberLineSolver;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.cluster.master.common.M_MemberList;
import rallemex.dorvefen.olap.entity.member.OlapMember;

/**
 * Abstract with a private constructor, so only the static methods are used.
 */
public abstract class OlapFactMemberLineHelper {
//--------------------------------------------------------------------------------------------------------------------
// Static
//--------------------------------------------------------------------------------------------------------------------

    public static M_MemberList resolveMembers(OlapBuilderFactContext context, IOlapBuilderFactMemberLineSolver members) {
        // The list is told up front whether one hierarchy may contribute several members to a row.
        M_MemberList memberList = new M_MemberList(members.mightHaveMultipleMembersByHierarchy());
        IOlapBuilderFactMemberLineSolverIter iter = members.iter();
        while (iter.hasNext()) {
            OlapMember member = iter.next();
            boolean aggregateOnAncestors = member.aggrFactsOnAncestors();
            resolveMember(context, aggregateOnAncestors, member, memberList);
        }
        return memberList;
    }

    private static void resolveMember(OlapBuilderFactContext context, boolean aggregateOnAncestors, OlapMember member, M_MemberList memberList) {
        resolveMemberAndAncestors(aggregateOnAncestors, member, memberList);
        resolveDerivedHierarchies(context, member, memberList);
    }

    private static void resolveMemberAndAncestors(boolean aggregateOnAncestors, OlapMember member, M_MemberList memberList) {
        // Flagged before the walk: a non-leaf member, or one that does not roll up to ancestors,
        // breaks the standard rollup of its hierarchy.
        if (!aggregateOnAncestors || !member.isLeaf()) {
            member.getHierarchy().setNotStandardRollupBroken();
        }
        // Example: a leaf city whose parent is a country under the All member, with rollup on,
        // adds city then country and skips All. With rollup off, only the city is added and the
        // loop ends after one pass.
        do {
            if (!member.isFactHollow() && !member.isAll()) {
                memberList.add(member);
            }
            member = (aggregateOnAncestors ? member.getParent() : null);
        } while (member != null);
    }

    private static void resolveDerivedHierarchies(OlapBuilderFactContext context, OlapMember baseMember, M_MemberList memberList) {
        // Each derived member follows its own rollup flag, not the base member's.
        context.forEachNoBaseMembers(baseMember, member -> {
            boolean aggregateOnAncestors = member.aggrFactsOnAncestors();
            resolveMemberAndAncestors(aggregateOnAncestors, member, memberList);
        });
    }

    /**
     * Repeats are not filtered here: an ancestor shared by two members reaches action once for
     * each of them.
     */
    public static void resolveMembersWithAction(OlapBuilderContext context, OlapMember[] members, CdAction<OlapMember> action) {
        for (int ii = 0; ii < members.length; ii++) {
            OlapMember member = members[ii];
            boolean aggregateOnAncestors = member.aggrFactsOnAncestors();
            resolveMembersWithAction(context, aggregateOnAncestors, member, action);
        }
    }

    private static void resolveMembersWithAction(OlapBuilderContext context, boolean aggregateOnAncestors, OlapMember member, CdAction<OlapMember> action) {
        resolveMemberAndAncestorsWithAction(aggregateOnAncestors, member, action);
        resolveDerivedHierarchiesWithAction(context, member, action);
    }

    private static void resolveMemberAndAncestorsWithAction(boolean aggregateOnAncestors, OlapMember member, CdAction<OlapMember> action) {
        if (!aggregateOnAncestors || !member.isLeaf()) {
            member.getHierarchy().setNotStandardRollupBroken();
        }
        do {
            if (!member.isFactHollow() && !member.isAll()) {
                action.apply(member);
            }
            member = (aggregateOnAncestors ? member.getParent() : null);
        } while (member != null);
    }

    private static void resolveDerivedHierarchiesWithAction(OlapBuilderContext context, OlapMember baseMember,
            CdAction<OlapMember> action) {
        context.forEachNoBaseMembers(baseMember, member -> {
            boolean aggregateOnAncestors = member.aggrFactsOnAncestors();
            resolveMemberAndAncestorsWithAction(aggregateOnAncestors, member, action);
        });
    }

//--------------------------------------------------------------------------------------------------------------------
// Constructors
//--------------------------------------------------------------------------------------------------------------------
    private OlapFactMemberLineHelper() {}
}
