/*
 * Evaluates a lambda over each tuple of the set that a GFApplyLambdaNode evaluates. execute makes
 * the mini tuple the evaluated tuple, then creates and initialises a callback. It runs
 * multi-threaded only when the callback asks for PARALLEL, the context enables it for the
 * evaluator, and an extra execution lock is obtained; otherwise it runs single-threaded. The
 * callback's onDone supplies the result. executeBatch is public and takes an optional batch, and
 * this executor is handed to GFParallelLambdaContext. Iteration stops at the callback's stop
 * ordinal, checks for cancellation on every tuple, and can report each tuple to an instruction
 * listener.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.OlapStack;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.parallel.GFParallelLambdaContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.parallel.GFParallelLambdaTaskFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxExtraExecutionLock;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.dorvefen.olap.eval.select.parallel.OlapExecutableTaskExecutorX;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;

import org.jetbrains.annotations.Nullable;

public class GFApplyLambdaExecutor {

    private final GFFunctionArgs funArgs;
    private final GFApplyLambdaNode lambdaNode;

    public GFApplyLambdaExecutor(GFFunctionArgs funArgs, GFApplyLambdaNode lambdaNode) {
        this.funArgs = funArgs;
        this.lambdaNode = lambdaNode;
    }

    /*
     * Executes the specified instruction based on the given evaluation context and evaluator.
     * Handles both multi-threaded (MT) and single-threaded (ST) execution modes.
     */
    public OlapEntity execute(GFContext context, GFTupleEvaluator evaluator) {
        /*
         * when this lambda call is executed, there is no defined evaluated / resolved tuple so, we fake it by pushing the mini tuple
         */
        GFTupleEvaluationFrame ref = context.pushMiniTupleAsEvaluatedTuple();

        // The frame returned by the push is popped in the matching outer finally, so the context
        // is restored even if creating the callback or evaluating the set throws.
        try {
            /*
             * we create a lambda callback for a lambda context
             */
            GFApplyLambdaCallback callback = lambdaNode.createCallback();

            OlapTupleSet set = lambdaNode.getEvaluatedSet(context, funArgs);
            // The size estimate is taken once and passed to both paths; the single-threaded path
            // hands it to createLambdaTupleEvaluator.
            long fastEstimatedSize = set.fastEstimatedSize();

            // processingMode is read only after init, and both paths later call initX with the
            // same set, node and arguments.
            callback.init(context, set, lambdaNode, funArgs);

            try {
                boolean processed = false;
                OlapLambdaCallbackMode mode = callback.processingMode();
                // Parallel execution needs three things: PARALLEL mode, parallel processing
                // enabled for this evaluator, and a non-null lock below. Missing any one of them
                // leaves processed false and falls through to single-threaded.
                if (OlapLambdaCallbackMode.PARALLEL == mode && context.isLambdaParallelProcessingEnabled(evaluator)) {
                    OlapMdxStatementExecutionContext sContext = context.getStatementExecutionContext();
                    OlapMdxExtraExecutionLock mtEvalLock = sContext.acquireMdxExtraExecutionLock();
                    // A null lock is not an error; the same call simply runs single-threaded.
                    if (mtEvalLock != null) {
                        try {
                            doExecuteMT(context, evaluator, mtEvalLock, set, fastEstimatedSize, callback);
                            processed = true;
                        } finally {
                            // The lock is released even when doExecuteMT throws; if that happens,
                            // processed stays false but the exception skips the single-threaded
                            // run.
                            sContext.releaseMdxExtraExecutionLock(mtEvalLock);
                        }
                    }
                }

                if (!processed) {
                    doExecuteST(context, evaluator, set, fastEstimatedSize, callback);
                }

                // onDone builds the result in both modes; onFinally runs afterwards whether onDone
                // or execution failed.
                return callback.onDone(context);
            } finally {
                callback.onFinally(context);
            }
        } finally {
            context.popMiniTupleAsEvaluatedTuple(ref);
        }
    }

    private void doExecuteMT(
            GFContext context,
            GFTupleEvaluator evaluator,
            OlapMdxExtraExecutionLock mtEvalLock,
            OlapTupleSet set,
            long fastEstimatedSize,
            GFApplyLambdaCallback callback
    ) {
        // The true flag tells the callback it runs multi-threaded; doExecuteST passes false.
        callback.initX(context, true, set, lambdaNode, funArgs);
        OlapExecutableTaskExecutorX executor = mtEvalLock.getParallelExecutorX();
        OlapMdxStatementExecutionContext statementContext = context.getStatementExecutionContext();
        OlapSetEvaluationController controller = statementContext.getSetEvaluationController();
        // The statement's set-evaluation controller supplies a forked stack of set declarations,
        // which the parallel context receives along with the executor's thread count.
        OlapStack<OlapSetDeclaration> fork = controller.forkForParallelLambdaProcessing();
        GFParallelLambdaContext pContext = new GFParallelLambdaContext(
                fork, context, evaluator, this,
                executor.threadCount(),
                lambdaNode,
                set,
                fastEstimatedSize,
                callback
        );
        try {
            // Started and completed notifications are paired through finally, and
            // onSetEvaluationFinally runs after completion is signalled, even when
            // parallelExecution throws.
            context.getStatementExecutionContext().onParallelLambdaStarted();
            GFParallelLambdaTaskFactory tasks = new GFParallelLambdaTaskFactory(pContext);
            executor.parallelExecution(tasks);
        } finally {
            context.getStatementExecutionContext().onParallelLambdaCompleted();
            pContext.onSetEvaluationFinally();
        }
    }

    private void doExecuteST(
            GFContext context,
            GFTupleEvaluator evaluator,
            OlapTupleSet set,
            long setSize,
            GFApplyLambdaCallback callback
    ) {
        callback.initX(context, false, set, lambdaNode, funArgs);
        // Created with the estimated set size; its onFinally in the outer finally runs even if
        // creating the mini tuple evaluator fails.
        GFLambdaTupleEvaluator lambdaTupleEvaluator = lambdaNode.createLambdaTupleEvaluator(context, evaluator, setSize);
        try {
            GFMiniTupleEvaluator miniTupleEvaluator = new GFMiniTupleEvaluator(lambdaNode, lambdaTupleEvaluator);

            // Root calc-member start and completion are paired, so completion is signalled even
            // when the batch evaluation throws.
            miniTupleEvaluator.onRootCalcMemberEvalStarted(context);
            try {
                // this is the time to emit the prolog for callback
                callback.onBeforeSetBatchEvaluation(context, lambdaTupleEvaluator, miniTupleEvaluator);
                // A null batch with offset -1 means the whole set is iterated, with ordinals
                // starting at 1.
                executeBatch(context, lambdaTupleEvaluator, miniTupleEvaluator, set, null, -1, callback);
            } finally {
                miniTupleEvaluator.onRootCalcMemberEvalCompleted(context);
            }
        } finally {
            lambdaTupleEvaluator.onFinally(context);
        }
    }

    /// Evaluates the lambda over the tuples of the set, or of the given batch when there is one.
    public void executeBatch(
            GFContext context,
            GFLambdaTupleEvaluator lambdaTupleEvaluator,
            GFMiniTupleEvaluator miniTupleEvaluator,
            OlapTupleSet set,
            @Nullable OlapTupleSet batch, int batchOrdinalOffset,
            GFApplyLambdaCallback callback
    ) {
        // Non-null only when the context has a listener and listening is currently on.
        GFApplyLambdaListener listener = GFApplyLambdaListener.setup(context);
        if (listener != null) {
            // listening mode: the whole set is iterated, the batch is not used
            doExecuteAndListen(listener, context, lambdaTupleEvaluator, miniTupleEvaluator, set, callback);
        } else {
            // this is the expected call for all calc / lambda processing other than for listening mode
            doExecute(null, context, lambdaTupleEvaluator, miniTupleEvaluator, set, batch, batchOrdinalOffset, callback);
        }
    }

    private void doExecuteAndListen(GFApplyLambdaListener listener, GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, GFMiniTupleEvaluator miniTupleEvaluator, OlapTupleSet set, GFApplyLambdaCallback callback) {
        // Begin and end of fact-set iteration are paired through finally around the whole
        // iteration.
        listener.listener.beginFactSetIteration();
        try {
            doExecute(listener, context, lambdaTupleEvaluator, miniTupleEvaluator, set, null, -1, callback);
        } finally {
            listener.listener.endFactSetIteration();
        }
    }

    private void doExecute(@Nullable GFApplyLambdaListener listener, GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, GFMiniTupleEvaluator miniTupleEvaluator, OlapTupleSet set, @Nullable OlapTupleSet batch, int iTupleOrdinal, GFApplyLambdaCallback callback) {
        try {
            // Without a batch, ordinals start at 1; with a batch, the given offset is the first
            // ordinal. Example: offset 101 numbers the batch tuples 101, 102 and so on.
            iTupleOrdinal = batch != null ? iTupleOrdinal : 1;

            // The stop test runs before the iterator is obtained, again after, and before each
            // tuple, because the callback's stop ordinal can change while evaluation proceeds.
            if (canStopIteration(callback, iTupleOrdinal)) {
                return;
            }

            OlapIterator<OlapTuple> iter = batch != null ? batch.getIterator(false) : set.getIterator(false);
            if (canStopIteration(callback, iTupleOrdinal)) {
                return;
            }
            // The iterator is reset before use so iteration starts from the first tuple.
            iter.reset();
            OlapTuple iTuple;
            while ((iTuple = iter.next()) != null) {
                // Cancellation is checked once per tuple, so a cancelled statement stops between
                // tuples.
                context.assertNotCancelling("execute-lambda");

                if (canStopIteration(callback, iTupleOrdinal)) {
                    break;
                }

                if (listener != null) {
                    // The whole set, as an identifiable set, is passed even when a batch is being
                    // iterated.
                    evalLambdaAndListen(listener, context, lambdaTupleEvaluator, miniTupleEvaluator, set.asIdentifiableSet(), callback, iTupleOrdinal, iTuple);
                } else {
                    evalLambda(context, lambdaTupleEvaluator, miniTupleEvaluator, null, set.asIdentifiableSet(), callback, iTupleOrdinal, iTuple);
                }

                iTupleOrdinal++;
            }
        } finally {
            if (listener != null) {
                // Listening is switched back on when iteration ends, so stopping after 25 tuples
                // lasts only for the current iteration.
                context.setInstrExecListening(true);
            }
        }
    }

    /*
     * Determines whether iteration should stop based on the callback's stop iteration ordinal.
     */
    private boolean canStopIteration(GFApplyLambdaCallback callback, int iTupleOrdinal) {
        int stopIterationOrdinal = callback.stopIterationOrdinal();
        // -1 means no limit. Example: a stop ordinal of 3 lets tuples 1, 2 and 3 be evaluated; at
        // ordinal 4 the test is true and iteration ends.
        return stopIterationOrdinal != -1 && iTupleOrdinal > stopIterationOrdinal;
    }

    private void evalLambdaAndListen(GFApplyLambdaListener listener, GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, GFMiniTupleEvaluator miniTupleEvaluator, @Nullable OlapTupleSet set, GFApplyLambdaCallback callback, int iTupleOrdinal, OlapTuple iTuple) {
        // listening stops once the first 25 fact tuples have been listened to
        if ((listener.countForInstrListening++ >= 25 && context.isInstrExecListening())) {
            context.stopInstrExecListening();
        }
        if (context.isInstrExecListening()) {
            listener.listener.beginFactSetTupleIteration(iTuple);
        }
        // The one-slot array receives the lambda result so endFactSetTupleIteration can report it;
        // the non-listening path passes null instead.
        OlapEntity[] res = new OlapEntity[1];
        try {
            evalLambda(context, lambdaTupleEvaluator, miniTupleEvaluator, res, set, callback, iTupleOrdinal, iTuple);
        } finally {
            if (context.isInstrExecListening()) {
                listener.listener.endFactSetTupleIteration(iTuple, res[0]);
            }
        }
    }

    private void evalLambda(GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, GFMiniTupleEvaluator miniTupleEvaluator, @Nullable OlapEntity[] res, @Nullable OlapTupleSet set, GFApplyLambdaCallback callback, int iTupleOrdinal, OlapTuple iTuple) {
        lambdaTupleEvaluator.evaluate(context, miniTupleEvaluator, res, set, iTuple, iTupleOrdinal, callback);
    }

}
