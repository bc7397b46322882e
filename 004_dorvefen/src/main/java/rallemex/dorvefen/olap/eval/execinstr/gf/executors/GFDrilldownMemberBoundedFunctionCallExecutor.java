/*
 * Evaluates a bounded member drilldown over a tuple set. execute checks the arguments: a tuple
 * set, a member set, a count of zero or more, an optional lambda at position 3 and an optional
 * recursion flag at position 4. doDrillDown then walks the tuples in order with one tuple of
 * lookahead and copies each one to a shared result list. doDrillDownR appends a qualifying tuple's
 * children right after it, going depth first when recursion is on. getChildren builds each
 * parent's children from the tuple's own drilldown and hands them to the inherited applyLambda,
 * which fills a sorted collection bounded by count.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors;

import rallemex.dorvefen.collection.OlapCountBoundedSortedVTuples;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapLookaheadIterator;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapBlankTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFDrilldownMemberBoundedFunctionCallNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapAbstractDrilldownMemberFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapDrilldownMemberBoundedFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GFDrilldownMemberBoundedFunctionCallExecutor extends GFDrilldownBoundedFunctionCallExecutor {

    public GFDrilldownMemberBoundedFunctionCallExecutor(
        GFFunctionArgs funArgs, GFDrilldownMemberBoundedFunctionCallNode functionCallNode
    ) {
        super(funArgs, functionCallNode);
    }

    @Override
    public OlapNonScalarEntity execute(GFContext context, GFTupleEvaluator evaluator) {
        OlapTupleSet<? extends OlapTuple> set1 = funArgs.toSet(context, 0, true);
        if (set1 == null) {
            return OlapSetFactory.empty();
        }
        OlapTupleSet<OlapMember> set2 = funArgs.toMemberSet(context, 1, true);
        if (set2 == null) {
            // A null member set returns the first set unchanged, with no drilldown; a null first
            // set gives an empty set instead.
            return set1;
        }
        int count = funArgs.toInteger(context, 2);

        // Zero passes this check; only a negative count is reported, as an OUT_OF_RANGE error on
        // argument 2.
        if (count < 0) {
            return (OlapNonScalarEntity) funArgs.onFunctionError(
                context, 2, OlapErrorCode.OUT_OF_RANGE, "count", count, ">= 0"
            );
        }

        // Any argument at position 4 turns recursion on; toOption is called with RECURSIVE, but
        // its result is not kept.
        boolean isRecursive = false;
        if (!funArgs.isMissingArg(4)) {
            funArgs.toOption(context, 4, OlapOption.RECURSIVE);
            isRecursive = true;
        }
        return doDrillDown(context, evaluator, set1, set2, isRecursive, count);
    }

    protected OlapNonScalarEntity doDrillDown(
        GFContext context, GFTupleEvaluator cache,
        OlapTupleSet<? extends OlapTuple> set1, OlapTupleSet<OlapMember> set2,
        boolean recursive, int count
    ) {
        List<OlapTuple> drilldown = new ArrayList<>();

        OlapIterator<? extends OlapTuple> set1Iterator = set1.getIterator(false);
        OlapLookaheadIterator<? extends OlapTuple> tuples1 = new OlapLookaheadIterator<>(set1Iterator);

        // xset2 and drilldownPos are set up on the first tuple only, with -1 meaning not yet set.
        // Both breaks below can fire only on that first tuple, because drilldownPos keeps its
        // value afterwards. So the list ends up either empty or holding every tuple of set1.
        Set<OlapMember> xset2 = null;
        int drilldownPos = -1;
        OlapTuple tuple1;

        tuples1.reset();
        while ((tuple1 = tuples1.next()) != null) {
            if (drilldownPos == -1) {
                xset2 = OlapAbstractDrilldownMemberFunction.setupSetExpression2(set2);
                if (xset2 == null || xset2.isEmpty()) {
                    break;
                }
                // The position comes from the hierarchy of whichever member the set's iterator
                // yields first, and it is reused for every later tuple.
                drilldownPos = tuple1.getMemberPos(xset2.iterator().next().getHierarchy());
            }
            if (drilldownPos == -1) {
                break;
            }

            drilldown.add(tuple1);

            // When isChild holds for this tuple and the one after it, the tuple is kept but not
            // drilled.
            if (OlapAbstractDrilldownMemberFunction.isChild(tuple1, tuples1.lookahead(), drilldownPos)) {
                continue;
            }

            doDrillDownR(context, cache, drilldown, tuple1, drilldownPos, xset2, recursive, count);
        }

        // An empty list, from an empty set1 or an early break, returns set1 itself rather than a
        // new set.
        return drilldown.isEmpty() ? set1 : OlapSetFactory.instance(drilldown);
    }

    /**
     * Only a tuple whose member at drilldownPos is in xset2 gets children, and they are appended
     * right after it. When recursive, each child is expanded before the next one is added, which
     * gives depth-first order. Children whose member is not in xset2 are still added but not
     * expanded. count reaches every getChildren call, so it bounds each parent's children
     * separately, not the total.
     */
    private void doDrillDownR(
        GFContext context, GFTupleEvaluator cache, List<OlapTuple> drilldown,
        OlapTuple tuple1, int drilldownPos, Set<OlapMember> xset2, boolean recursive, int count
    ) {
        if (!xset2.contains(tuple1.getMember(drilldownPos))) {
            return;
        }

        OlapIterator<? extends OlapTuple> filteredChildren = getChildren(
            context, cache, tuple1, drilldownPos, count
        );

        OlapTuple child;

        filteredChildren.reset();
        while ((child = filteredChildren.next()) != null) {
            drilldown.add(child);
            if (recursive) {
                doDrillDownR(context, cache, drilldown, child, drilldownPos, xset2, recursive, count);
            }
        }
    }

    /**
     * Each call builds a fresh bounded collection. The lambda is argument 3 when given, else a
     * default GFTupleNode over OlapBlankTuple.INSTANCE. Children come from tuple.drilldown under
     * the context's member and tuple filters, and applyLambda decides which of them enter the
     * collection, which is sorted with the schema's localized string comparator.
     */
    protected OlapIterator<? extends OlapTuple> getChildren(
        GFContext context, GFTupleEvaluator cache, OlapTuple tuple, int drilldownPos, int count
    ) {
        GFNode lambda;
        if (!funArgs.isMissingArg(3)) {
            lambda = funArgs.getArg(3);
        } else {
            lambda = new GFTupleNode(true, null, OlapBlankTuple.INSTANCE);
        }

        OlapDrilldownMemberBoundedFunction function = (OlapDrilldownMemberBoundedFunction) funArgs.getFunction();
        OlapCountBoundedSortedVTuples boundedChildren = function.createSortedTuples(
            context.getSchema().getLocalizedStringComparator(), count
        );

        OlapTupleSet<? extends OlapTuple> children = tuple.drilldown(
            context.getMemberFilter(), context.getTupleFilter(), drilldownPos
        );

        applyLambda(context, cache, lambda, children, boundedChildren, count);

        OlapTupleSet<OlapTuple> boundedChildrenSet = boundedChildren.asSet();
        return boundedChildrenSet.getIterator(false);
    }

}
