package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import java.util.concurrent.ConcurrentHashMap;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import java.util.Map;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Tuple evaluator shared by the static evaluations of a schema (one per permissions): the facts
 * values of the tuples are kept until the schema changes. Thread safe.
 */
public class GFStaticTupleEvaluator extends GFTupleEvaluator {
    private final Map<OlapTuple, OlapScalarEntity> factsValues = new ConcurrentHashMap<>();

    @Override
    public boolean isAcceptingParallelLambdaProcessing() {
        return true;
    }

    /**
     * Must be called when the schema changes, or the kept facts values no longer match it.
     */
    public void onSchemaUpdated() {
        factsValues.clear();
    }

    @Override
    protected OlapScalarEntity evalFactsTuple(GFContext context, OlapTuple evalTuple) {
        // Only STATIC evaluations are kept; a slicer or a sub-select makes the value depend on the
        // statement.
        if (context.getEvalContext().getEvalTupleVisibility() != GFEvalTupleVisibility.STATIC)
            return super.evalFactsTuple(context, evalTuple);

        final OlapScalarEntity cached = factsValues.get(evalTuple);
        if (cached != null)
            return cached;
        // Not atomic: concurrent misses compute the value more than once and the last put stays.
        final OlapScalarEntity value = super.evalFactsTuple(context, evalTuple).asConstant();
        factsValues.put(evalTuple, value);
        return value;
    }
}
