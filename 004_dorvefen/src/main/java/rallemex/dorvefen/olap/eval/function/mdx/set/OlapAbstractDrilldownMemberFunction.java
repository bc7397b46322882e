package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * DrilldownMember-like functions: the tuples of the first set whose member (at the drilled
 * position) is in the second set are followed by their children.
 */
public abstract class OlapAbstractDrilldownMemberFunction extends OlapNonScalarEntityFunction {
    protected OlapAbstractDrilldownMemberFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * The members of the second set, in set order.
     */
    public static Set<OlapMember> setupSetExpression2(OlapTupleSet<OlapMember> set2) {
        // The LinkedHashSet keeps set order, drops repeated members and gives constant-time
        // membership checks.
        Set<OlapMember> members = new LinkedHashSet<>();
        OlapIterator<OlapMember> iterator = set2.getIterator(false);
        // reset starts iteration from the first member. next returns null once the set is
        // exhausted.
        iterator.reset();
        OlapMember member;
        while ((member = iterator.next()) != null) {
            members.add(member);
        }
        return members;
    }

    /**
     * Whether next (the tuple following tuple in the set) has, at pos, a child of the member of
     * tuple at pos.
     */
    public static boolean isChild(OlapTuple tuple, @Nullable OlapTuple next, int pos) {
        // The end of the set (null) or a shorter tuple means no child follows.
        if (next == null || pos >= next.getMemberCount()) {
            return false;
        }
        OlapMember parent = next.getMember(pos).getParent();
        // Only a direct child counts. A member with no parent is never a child.
        return parent != null && parent.equals(tuple.getMember(pos));
    }
}
