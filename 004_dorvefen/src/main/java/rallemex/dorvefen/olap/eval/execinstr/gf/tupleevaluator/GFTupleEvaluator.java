package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;

import java.util.ArrayList;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFCalcMemberEvalNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import java.util.HashSet;
import java.util.List;
import rallemex.dorvefen.cluster.master.facts.M_ClusterTupleAggregator;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapVisualTotalsFunction;
import java.util.Set;

/**
 * Computes the value of a tuple within the tuples being evaluated (current members): the formula
 * of its calculated member if any, else the aggregation of the facts.
 */
public abstract class GFTupleEvaluator {

    /**
     * Completed with the current members first; a calculated member then takes precedence over the
     * facts.
     */
    public OlapScalarEntity getValue(GFContext context, OlapTuple tuple) {
        final OlapTuple evalTuple = completeTuple(context, tuple);
        final OlapCalculatedMember calcMember = lookupCalculatedMember(evalTuple);
        if (calcMember != null)
            return evalCalculatedMember(context, calcMember, evalTuple);
        return evalFactsTuple(context, evalTuple);
    }

    /**
     * Whether a lambda evaluated with this evaluator may be split over several threads.
     */
    public boolean isAcceptingParallelLambdaProcessing() {
        return false;
    }

    /**
     * The tuple with the current members of the other hierarchies the evaluation is done for.
     */
    protected OlapTuple completeTuple(GFContext context, OlapTuple tuple) {
        final GFTupleEvaluationFrame top = context.getEvaluationFrame();
        // No frame: the tuple is evaluated as given.
        if (top == null)
            return tuple;

        final List<OlapMember> members = new ArrayList<>();
        final Set<OlapHierarchy> hierarchies = new HashSet<>();
        for (int ii = 0; ii < tuple.getMemberCount(); ii++) {
            members.add(tuple.getMember(ii));
            hierarchies.add(tuple.getMember(ii).getHierarchy());
        }
        // Frames are walked from the innermost out and the first member met for a hierarchy wins,
        // so the members of the tuple override the current ones and inner frames override outer
        // ones. Example: tuple (Sales) with frames (Year.2021) then (Year.2020, City.X) gives
        // (Sales, Year.2021, City.X).
        for (GFTupleEvaluationFrame frame = top; frame != null; frame = frame.getPrevious()) {
            final OlapTuple current = frame.getTuple();
            if (current == null)
                continue;
            for (int ii = 0; ii < current.getMemberCount(); ii++) {
                final OlapMember member = current.getMember(ii);
                if (hierarchies.add(member.getHierarchy()))
                    members.add(member);
            }
        }
        // Nothing was added: the tuple itself is returned without building a new one.
        if (members.size() == tuple.getMemberCount())
            return tuple;
        return OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), members.toArray(new OlapMember[0]));
    }

    /**
     * The last calculated member of the tuple: the explicit members come first, so a member
     * explicitly asked for is evaluated within the calculated current members.
     */
    @Nullable
    protected OlapCalculatedMember lookupCalculatedMember(OlapTuple tuple) {
        // Example: for (Calc1, Calc2) on two hierarchies, the formula of Calc2 runs with Calc1
        // kept in the current tuple.
        OlapCalculatedMember res = null;
        for (int ii = 0; ii < tuple.getMemberCount(); ii++) {
            final OlapMember member = tuple.getMember(ii);
            if (member instanceof OlapCalculatedMember calcMember)
                res = calcMember;
        }
        return res;
    }

    protected OlapScalarEntity evalCalculatedMember(GFContext context, OlapCalculatedMember calcMember, OlapTuple evalTuple) {
        return doEvalCalculatedMember(context, calcMember, evalTuple);
    }

    /**
     * The formula is evaluated with the tuple as current tuple; the calculated member itself is
     * replaced by the default member of its hierarchy to avoid an endless recursion.
     */
    protected final OlapScalarEntity doEvalCalculatedMember(GFContext context, OlapCalculatedMember calcMember, OlapTuple evalTuple) {
        final OlapHierarchy hierarchy = calcMember.getHierarchy();
        final OlapMember[] members = evalTuple.getMembers();
        final List<OlapMember> others = new ArrayList<>(members.length);
        // Every member of the hierarchy of the calculated member is dropped, not only the member
        // itself.
        for (OlapMember member : members) {
            if (member.getHierarchy() != hierarchy)
                others.add(member);
        }
        final OlapMember defaultMember = hierarchy.getNullableDefaultMember(context.getMemberFilter());
        // A missing or calculated default member is not added, so the frame tuple has no member of
        // that hierarchy.
        if (defaultMember != null && !defaultMember.isCalculated())
            others.add(defaultMember);
        final OlapTuple frameTuple = OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), others.toArray(new OlapMember[0]));

        // the cell properties (e.g. FORMAT_STRING) of the outer-most calculated member prevail
        final List<OlapCellPropertyValue> recorded = context.getCalcMemberCellPropertyValues();
        // Only the first calculated member to find the list empty records its properties; a null
        // list records nothing.
        if (recorded != null && recorded.isEmpty() && calcMember.getCellProperties() != null)
            recorded.addAll(calcMember.getCellProperties().getCellPropertyValues());

        final GFTupleEvaluationFrame prev = context.pushEvaluatedTuple(frameTuple);
        try {
            // The formula is prepared and its tree built on every evaluation; no tree is kept
            // here.
            final OlapPreparedInstr formula = calcMember.getFormula().prepare(context);
            final GFNode formulaNode = formula.buildGFTree(new GFNodeBuildContext(context.hasInstrExecListener()), true);
            final GFCalcMemberEvalNode node = new GFCalcMemberEvalNode(calcMember, formulaNode);
            final OlapEntity res = node.execute(context, this);
            // A result to which toValue does not apply is cast, so a non-scalar one throws
            // ClassCastException.
            return res.isToValueApplicable(context, this) ? res.toValue(context, this) : (OlapScalarEntity) res;
        } finally {
            context.popEvaluatedTuple(prev);
        }
    }

    protected OlapScalarEntity evalFactsTuple(GFContext context, OlapTuple evalTuple) {
        final OlapMeasureMember measure = lookupMeasure(context, evalTuple);
        // No measure, neither in the tuple nor current: the empty value, without aggregation.
        if (measure == null)
            return OlapEmptyEntity.INSTANCE;
        final GFEvalTupleVisibility visibility = context.getEvalContext().getEvalTupleVisibility();
        // The visibility is read from the evaluation context at call time, so the same tuple may
        // aggregate differently under STATIC and DYNAMIC.
        final GFFactsEvalTuple factsTuple = new GFFactsEvalTuple(evalTuple, measure, visibility, null, OlapVisualTotalsFunction.createVisualTotals(context, evalTuple));
        return M_ClusterTupleAggregator.aggregateTuple(context, factsTuple);
    }

    @Nullable
    protected OlapMeasureMember lookupMeasure(GFContext context, OlapTuple evalTuple) {
        // A measure in the tuple wins over the current member of the measures hierarchy.
        OlapMember measure = evalTuple.getMeasureMember();
        if (measure == null) {
            final OlapHierarchy measures = context.getCube().getMeasuresDimension().getHierarchy();
            measure = context.getNullableCurrentMember(measures);
        }
        // Any member that is not an OlapMeasureMember yields null, hence the empty value.
        return measure instanceof OlapMeasureMember ? (OlapMeasureMember) measure : null;
    }
}
