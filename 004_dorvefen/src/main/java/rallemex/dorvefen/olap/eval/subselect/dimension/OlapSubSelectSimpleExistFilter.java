package rallemex.dorvefen.olap.eval.subselect.dimension;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.IOlapSimpleExistsFilter;

import java.util.List;

/**
 * A tuple is kept when it exists with one of the sub-select tuples: on each hierarchy of that
 * tuple, its member is in the same branch (ancestor, descendant or itself). Calculated members
 * must be the very members of the sub-select.
 */
public class OlapSubSelectSimpleExistFilter implements IOlapSimpleExistsFilter {
    private final List<OlapTuple> tuples;
    private final boolean hasCalcMember;

    public OlapSubSelectSimpleExistFilter(List<OlapTuple> tuples, boolean hasCalcMember) {
        this.tuples = tuples;
        this.hasCalcMember = hasCalcMember;
    }

    @Override
    public boolean isAccepting(IOlapTuple tuple) {
        // With no sub-select tuples nothing is accepted.
        for (OlapTuple subSelectTuple : tuples) {
            if (exists(subSelectTuple, tuple)) {
                return true;
            }
        }
        return false;
    }

    private boolean exists(OlapTuple subSelectTuple, IOlapTuple tuple) {
        for (int ii = 0; ii < subSelectTuple.getMemberCount(); ii++) {
            OlapMember subSelectMember = subSelectTuple.getMember(ii);
            OlapMember member = tuple.getMember(subSelectMember.getHierarchy());
            // A hierarchy the tuple has no member on does not restrict it, so a tuple sharing no
            // hierarchy with the sub-select tuple is accepted.
            if (member == null) {
                continue;
            }
            // Calculated members are compared by equality only, never by branch, and only when the
            // sub-select has calculated members.
            if (hasCalcMember && (member.isCalculated() || subSelectMember.isCalculated())) {
                if (!member.equals(subSelectMember)) {
                    return false;
                }
            } else if (!subSelectMember.isSameBranch(member)) {
                return false;
            }
        }
        return true;
    }
}
