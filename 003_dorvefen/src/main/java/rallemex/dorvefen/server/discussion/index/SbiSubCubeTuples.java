/*
 * Models a sub-cube as a flat list of tuples, together with the set of tuple dimensionalities
 * those tuples span, and decides whether one such sub-cube covers another. build flattens nested
 * tuple lists into one list. The constructor copies that list and collects the dimensionalities
 * once. contains compares only the dimensionalities both sides share. For each of them, at least
 * one of the other side's tuples must be matched member by member by some tuple here. Any other
 * kind of sub-cube is never contained.
 */
package rallemex.dorvefen.server.discussion.index;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SbiSubCubeTuples extends SbiSubCube {

    private final OlapSchema schema;
    private final List<OlapTuple> tuples;
    private final Set<OlapTupleDimensionality> hierarchies;

    SbiSubCubeTuples(OlapSchema schema, List<OlapTuple> tuples) {
        this.schema = schema;
        // The copy keeps later edits to the caller's list out of this sub-cube, and hierarchies is
        // derived once here and never updated afterwards.
        this.tuples = new ArrayList<OlapTuple>(tuples);
        this.hierarchies = new HashSet<OlapTupleDimensionality>();
        this.tuples.forEach(tuple -> hierarchies.add(tuple.getTupleDimensionality()));
    }

    public static SbiSubCubeTuples build(OlapSchema schema, List<List<OlapTuple>> tuples) {
        ArrayList<OlapTuple> flat = new ArrayList<OlapTuple>();
        tuples.forEach(t -> flat.addAll(t));
        return new SbiSubCubeTuples(schema, flat);
    }

    @Override
    public String getSchemaName() {
        return schema.getName();
    }

    @Override
    public boolean contains(OlapEngineRequestContext context, SbiSubCube other) {
        if (other instanceof SbiSubCubeTuples) {
            return contains((SbiSubCubeTuples) other);
        }
        // Any other subclass, including the error form, is reported as not contained.
        return false;
    }

    protected boolean contains(SbiSubCubeTuples commentFilter) {
        Set<OlapTupleDimensionality> intersect = new HashSet<OlapTupleDimensionality>(commentFilter.hierarchies);
        intersect.retainAll(hierarchies); // commentFilter intersection with all related hierarchies from current filter
        // With no shared dimensionality there is nothing to compare, so the argument counts as
        // contained; the same holds when the argument has no tuples at all.
        if (intersect.isEmpty()) {
            // no shared hierarchies -> nothing restricts the inclusion
            return true;
        }
        // Each shared dimensionality is struck off once any argument tuple on it matches a tuple
        // here. For example, if {A, B} are shared and a match exists only for a tuple on A, then
        // {B} is left and the result is false.
        commentFilter.tuples.stream()
                .filter(t -> intersect.contains(t.getTupleDimensionality()))
                .filter(commentTuple -> {
                    for (OlapTuple lookupTuple : tuples) {
                        if (isOk(commentTuple, lookupTuple)) {
                            return true;
                        }
                    }
                    return false;
                })
                .forEach(t -> intersect.remove(t.getTupleDimensionality()));
        return intersect.isEmpty();
    }

    /**
     * Every member of left needs a member of the same hierarchy in right that is equal to it or an
     * ancestor of it. A left tuple with zero members passes at once, and a hierarchy missing from
     * right fails.
     */
    private static boolean isOk(final OlapTuple left, final OlapTuple right) {
        for (int i = 0; i < left.getMemberCount(); i++) {
            OlapMember leftMember = left.getMember(i);
            OlapMember rightMember = right.getMember(leftMember.getHierarchy());
            if (rightMember == null) {
                return false;
            }
            if (OlapMember.equal(leftMember, rightMember) || rightMember.isAncestor(leftMember)) {
                continue;
            }
            return false;
        }
        return true;
    }
}
