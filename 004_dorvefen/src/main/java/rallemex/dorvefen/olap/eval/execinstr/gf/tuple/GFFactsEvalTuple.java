package rallemex.dorvefen.olap.eval.execinstr.gf.tuple;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.entity.tuple.IOlapMembers;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;

/**
 * A tuple whose value is aggregated from the facts of the measure group of its measure: the
 * members (one per hierarchy, current members included), the measure and what the evaluation may
 * see of the statement.
 */
public class GFFactsEvalTuple implements S_FactTupleDef, IOlapMembers {
    private final OlapTuple tuple;
    private final OlapMeasureMember measure;
    private final GFEvalTupleVisibility visibility;
    @Nullable
    private final OlapTupleDimensionality overwrittenHierarchies;
    @Nullable
    private final S_VisualTotalsDef visualTotals;

    public GFFactsEvalTuple(OlapTuple tuple,
                            OlapMeasureMember measure,
                            GFEvalTupleVisibility visibility,
                            @Nullable OlapTupleDimensionality overwrittenHierarchies,
                            @Nullable S_VisualTotalsDef visualTotals) {
        this.tuple = tuple;
        this.measure = measure;
        this.visibility = visibility;
        this.overwrittenHierarchies = overwrittenHierarchies;
        this.visualTotals = visualTotals;
    }

    public OlapTuple getOlapTuple() {
        return tuple;
    }

    @Override
    public int getMemberCount() {
        return tuple.getMemberCount();
    }

    @Override
    public OlapMember getMember(int index) {
        return tuple.getMember(index);
    }

    public OlapMeasureMember getMeasure() {
        return measure;
    }

    public GFEvalTupleVisibility getVisibility() {
        return visibility;
    }

    @Nullable
    public OlapTupleDimensionality getOverwrittenHierarchies() {
        return overwrittenHierarchies;
    }

    @Nullable
    public S_VisualTotalsDef getVisualTotals() {
        return visualTotals;
    }

    public OlapTupleDimensionality getTupleDimensionality() {
        return tuple.getTupleDimensionality();
    }

    public void touchCategories() {
        IOlapMembers.touchCategories(this);
    }

    /**
     * The same tuple where the members of the lambda tuple are replaced by those of the iterated
     * tuple (the tuple of the set being evaluated).
     */
    public GFFactsEvalTuple replaceIteratedTupleForSetEvaluation(GFContext context, OlapTuple lambdaTuple, OlapTuple iTuple) {
        // Only hierarchies scoped by the lambda tuple are replaced, and only when the iterated
        // tuple has a member of that hierarchy; members are never added. Example: tuple
        // (Year.2020, Product.A, Sales), lambda tuple scoping Product, iTuple (Product.B, City.X)
        // gives (Year.2020, Product.B, Sales).
        final OlapMember[] members = tuple.getMembers();
        for (int ii = 0; ii < members.length; ii++) {
            final OlapHierarchy hierarchy = members[ii].getHierarchy();
            if (lambdaTuple.isScoping(hierarchy)) {
                final int pos = iTuple.getMemberPos(hierarchy);
                // pos is negative when the iterated tuple has no member of that hierarchy, and the
                // member is kept.
                if (pos >= 0)
                    members[ii] = iTuple.getMember(pos);
            }
        }
        // A new tuple is built so that its dimensionality comes from the cache of the context.
        final OlapTuple xTuple = OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), members);
        // Measure, visibility, overwritten hierarchies and visual totals carry over unchanged.
        return new GFFactsEvalTuple(xTuple, measure, visibility, overwrittenHierarchies, visualTotals);
    }

    @Override
    public String toString() {
        return tuple + " " + visibility;
    }
}
