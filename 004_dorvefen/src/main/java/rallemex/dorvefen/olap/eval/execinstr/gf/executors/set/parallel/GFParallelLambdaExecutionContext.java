package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.parallel;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaExecutor;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

/**
 * What one worker thread of a parallel lambda uses: its forked context and its own lambda and
 * mini tuple evaluators.
 */
public class GFParallelLambdaExecutionContext {
    private final GFContext context;
    private final GFApplyLambdaExecutor executor;
    private final GFLambdaTupleEvaluator lambdaTupleEvaluator;
    private final GFMiniTupleEvaluator miniTupleEvaluator;
    private final OlapTupleSet set;
    private final GFApplyLambdaCallback callback;

    public GFParallelLambdaExecutionContext(GFContext context,
                                            GFApplyLambdaExecutor executor,
                                            GFLambdaTupleEvaluator lambdaTupleEvaluator,
                                            GFMiniTupleEvaluator miniTupleEvaluator,
                                            OlapTupleSet set,
                                            GFApplyLambdaCallback callback) {
        this.context = context;
        this.executor = executor;
        this.lambdaTupleEvaluator = lambdaTupleEvaluator;
        this.miniTupleEvaluator = miniTupleEvaluator;
        this.set = set;
        this.callback = callback;
    }

    public void onRootCalcMemberEvalStarted() {
        miniTupleEvaluator.onRootCalcMemberEvalStarted(context);
    }

    public void onBeforeSetBatchEvaluation() {
        callback.onBeforeSetBatchEvaluation(context, lambdaTupleEvaluator, miniTupleEvaluator);
    }

    /**
     * The executor gets this worker's own context and evaluators, together with the whole set, the
     * current batch and the batch's ordinal.
     */
    public void executeBatch(OlapTupleSet batch, int batchOrdinal) {
        executor.executeBatch(context, lambdaTupleEvaluator, miniTupleEvaluator, set, batch, batchOrdinal, callback);
    }

    public void onRootCalcMemberEvalCompleted() {
        // The lambda evaluator is always finalized, even when completing the mini evaluator
        // throws, so its cleanup is never skipped.
        try {
            miniTupleEvaluator.onRootCalcMemberEvalCompleted(context);
        } finally {
            lambdaTupleEvaluator.onFinally(context);
        }
    }
}
