package rallemex.dorvefen.olap.eval.execinstr.gf.executors.lambda;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Computes the value of one lambda tuple for each tuple of the set the lambda is applied to.
 */
public interface GFSetEvaluator {
    /**
     * Computes the lambda value for the given tuple of the set; the tuple may be null.
     */
    OlapScalarEntity evaluate(GFContext context, @Nullable OlapTuple iTuple);

    /**
     * Hook run when the evaluator's work is over; callers use it to release what the evaluator
     * holds.
     */
    void onFinally();
}
