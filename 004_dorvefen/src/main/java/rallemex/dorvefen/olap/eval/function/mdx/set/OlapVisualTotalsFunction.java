package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * VisualTotals(set [, pattern]): the tuples of the set, their totals being those of the visible
 * descendants in the set. Only meaningful on an axis of a SELECT, hence forbidden in the other
 * evaluation contexts (slicer, static functions...).
 */
public class OlapVisualTotalsFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "VisualTotals";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2);

    public OlapVisualTotalsFunction() {
        super(NAME, ARGS);
    }

    /**
     * The set itself: the totals are adjusted when the cells of the axis are evaluated, from the
     * members of the set recorded here.
     */
    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        if (!args.isMissingArg(1)) {
            // The pattern must evaluate to a string. Its result is not kept.
            args.toValue(context, 1, "string");
        }
        OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0);
        // createVisualTotals reads these entries while the axis cells are evaluated. With several
        // calls in one statement the entries accumulate, and a later call replaces the entry of a
        // member already recorded.
        context.getStatementExecutionContext().getVisualTotals().putAll(visibleDescendants(set));
        return set;
    }

    /**
     * Per member of the set having descendants in the set: these descendants that have none
     * themselves (the calculated ones aggregate no fact).
     */
    private static Map<OlapMember, List<OlapMember>> visibleDescendants(OlapTupleSet<? extends OlapTuple> set) {
        // A LinkedHashSet holds each member once, whatever its position in the tuples, in order of
        // first appearance.
        Set<OlapMember> shown = new LinkedHashSet<>();
        OlapIterator<? extends OlapTuple> tuples = set.getIterator(false);
        tuples.reset();
        OlapTuple tuple;
        while ((tuple = tuples.next()) != null) {
            for (int ii = 0; ii < tuple.getMemberCount(); ii++) {
                shown.add(tuple.getMember(ii));
            }
        }

        Map<OlapMember, List<OlapMember>> res = new HashMap<>();
        for (OlapMember member : shown) {
            List<OlapMember> leaves = new ArrayList<>();
            for (OlapMember descendant : shown) {
                // A leaf is a non-calculated descendant in the set that has no descendant of its
                // own in the set. For example, shown {2020, Q1, Jan, Q2} gives 2020 the leaves
                // [Jan, Q2] and Q1 the leaves [Jan]. The cost grows with the cube of the number of
                // shown members.
                if (!descendant.isCalculated() && member.isAncestor(descendant) && !hasDescendant(shown, descendant)) {
                    leaves.add(descendant);
                }
            }
            // Members without a visible non-calculated descendant get no entry, so lookups for
            // them return null.
            if (!leaves.isEmpty()) {
                res.put(member, leaves);
            }
        }
        return res;
    }

    private static boolean hasDescendant(Set<OlapMember> members, OlapMember member) {
        for (OlapMember other : members) {
            if (member.isAncestor(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The visual totals of the members of the tuple shown by VisualTotals, null when none is.
     */
    @Nullable
    public static S_VisualTotalsDef createVisualTotals(GFContext context, OlapTuple tuple) {
        Map<OlapMember, List<OlapMember>> visualTotals = context.getStatementExecutionContext().getVisualTotals();
        // When no VisualTotals call has run in the statement, the per-member lookups are skipped.
        if (visualTotals.isEmpty()) {
            return null;
        }
        List<List<OlapMember>> descendants = new ArrayList<>();
        OlapBitSet hierarchies = new OlapBitSet();
        for (int ii = 0; ii < tuple.getMemberCount(); ii++) {
            OlapMember member = tuple.getMember(ii);
            List<OlapMember> leaves = visualTotals.get(member);
            if (leaves != null) {
                descendants.add(leaves);
                // This marks the hierarchies of the tuple whose member has visual totals.
                // descendants holds one leaf list per such member, in tuple order.
                hierarchies.set(member.getHierarchy().getTupleDimensionalityIndex());
            }
        }
        return descendants.isEmpty() ? null : new S_VisualTotalsDef(new OlapTupleDimensionality(hierarchies), descendants);
    }
}
