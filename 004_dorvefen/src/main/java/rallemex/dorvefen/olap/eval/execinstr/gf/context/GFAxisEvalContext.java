package rallemex.dorvefen.olap.eval.execinstr.gf.context;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.select.context.OlapAxisEvaluationContext;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

/**
 * GF context of an axis evaluation (top level or sub-select).
 */
public abstract class GFAxisEvalContext extends GFContext {
    /**
     * The same object passed to the superclass, kept with its axis type to reach the axis-only
     * operations.
     */
    private final OlapAxisEvaluationContext axisContext;

    protected GFAxisEvalContext(OlapAxisEvaluationContext context) {
        super(context);
        this.axisContext = context;
    }

    public boolean isSubSelect() {
        return axisContext.isSubSelect();
    }

    @Nullable
    public OlapTupleFilter createDimensionFilterForAxisFiltering() {
        return axisContext.createDimensionFilterForAxisFiltering();
    }

    public void addFilterByInfo(OlapTupleSet<? extends OlapTuple> set) {
        axisContext.addFilterByInfo(set);
    }
}
