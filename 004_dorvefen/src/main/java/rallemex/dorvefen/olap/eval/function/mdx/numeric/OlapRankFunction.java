/*
 * Implements Rank(tuple, set [, numeric expression]). Without the third argument, evalForCluster
 * walks the set in order and returns the 1-based position of the tuple. With it,
 * doPrepareFunctionCall installs Callback, which evaluates the expression once for the tuple to
 * rank. Callback then counts the set members whose value is strictly greater. Both paths return 0
 * for a null tuple or for a tuple missing from a non-empty set, and report a type mismatch when
 * the set is empty.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapRankApplyLambdaPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFRankApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public class OlapRankFunction extends OlapScalarEntityFunction {
    public static final String NAME = "Rank";

    public OlapRankFunction() {
        super(NAME, ARGS);
    }

    /**
     * Receives per-member events from the lambda executor. init resolves the tuple, and the first
     * onBeforeSetBatchEvaluation computes the value to rank and resets the counters. Later events
     * accumulate into those counters, and onDone builds the result. Every field is read and
     * written only inside synchronized (LOCK).
     */
    static class Callback extends GFApplyLambdaCallback<GFRankApplyLambdaNode> {

        private final Object LOCK = new Object();

        /**
         * internal : false until the value to rank has been evaluated for the current set
         */
        private boolean onBeforeSetBatchEvaluationDone;

        /**
         * Null when the first argument gives no tuple; every event then returns early and onDone
         * answers 0.
         */
        @Nullable
        private OlapTuple tupleToRank;
        /**
         * True when the tuple to rank has a null value or is missing. Members are then not
         * counted, and onDone returns an empty result.
         */
        private boolean valueToRankNull;
        private double valueToRank;
        /**
         * Set once the tuple to rank is met among the set members; without that, no rank is
         * reported.
         */
        private boolean found;
        /**
         * Stays true until some member is seen, which separates an empty set (an error) from a
         * missing tuple (0).
         */
        private boolean isEmpty;
        /**
         * Starts at 1 and grows by one for each member with a strictly greater value, so equal
         * values share a rank.
         */
        private int rank;

        Callback(OlapFunctionCallInstr functionCallInstr
                , OlapInstr[] functionCallArgInstrs
                , OlapFunction function
                , int limit
        ) {
            super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            // With parallel processing, events can come from several threads, which is why each
            // handler below holds LOCK.
            return OlapLambdaCallbackMode.PARALLEL;
        }

        @Override
        public void init(GFContext context
                , OlapTupleSet set
                , GFRankApplyLambdaNode lambdaArg
                , GFFunctionArgs args
        ) {
            synchronized (LOCK) {
                // Clearing the flag makes the next onBeforeSetBatchEvaluation compute the value to
                // rank again for this set.
                onBeforeSetBatchEvaluationDone = false;
                tupleToRank = lambdaArg.getTupleToRank(context, args);
            }
        }

        @Override
        public void onBeforeSetBatchEvaluation(GFContext context
                , GFLambdaTupleEvaluator lambdaTupleEvaluator
                , GFMiniTupleEvaluator miniTupleEvaluator
        ) {
            synchronized (LOCK) {
                // Only the first batch for a set does this work. A later batch would otherwise
                // reset rank, found and isEmpty in the middle of counting.
                if (onBeforeSetBatchEvaluationDone) {
                    return;
                }
                onBeforeSetBatchEvaluationDone = true;
                if (tupleToRank != null) {
                    // Evaluates the expression for the tuple to rank itself, against an empty set,
                    // which gives the threshold used for counting.
                    OlapScalarEntity val = lambdaTupleEvaluator.evaluateAsScalar(context
                            , miniTupleEvaluator
                            , OlapSetFactory.empty()
                            , tupleToRank
                            , -1);
                    if (val.isMdxNull()) {
                        valueToRankNull = true;
                        valueToRank = 0d;
                    } else {
                        valueToRankNull = false;
                        OlapNumericEntity numeric = (OlapNumericEntity) val;
                        valueToRank = numeric.doubleValue();
                    }
                } else {
                    valueToRankNull = true;
                    valueToRank = 0d;
                }
                // The counters are reset together with the computed threshold, so counting always
                // starts from the state for the current set.
                found = false;
                isEmpty = true;
                rank = 1;
            }
        }

        @Override
        public void onBeforeLambdaExecution(GFContext context
                , OlapTuple iTuple
        ) {
            synchronized (LOCK) {
                if (tupleToRank == null) {
                    return;
                }
                if (valueToRankNull) {
                    return;
                }
                // found only records that the tuple belongs to the set. The rank itself comes from
                // values alone, so the tuple's own equal value never raises it.
                if (iTuple.equals(tupleToRank)) {
                    found = true;
                }
                isEmpty = false;
            }
        }

        @Override
        public void onEmptyValue(GFContext context
                , int iTupleOrdinal
                , OlapTuple iTuple) {
            synchronized (LOCK) {
                if (tupleToRank == null) {
                    return;
                }
                if (valueToRankNull) {
                    return;
                }
                isEmpty = false;
            }
        }

        @Override
        public void onScalarValue(GFContext context
                , int iTupleOrdinal
                , OlapTuple iTuple
                , OlapScalarEntity value
        ) {
            synchronized (LOCK) {
                if (tupleToRank == null) {
                    return;
                }
                if (valueToRankNull) {
                    return;
                }
                if (value instanceof OlapNumericEntity) {
                    double dvalue = ((OlapNumericEntity) value).doubleValue();
                    // Example: with a value to rank of 10 and member values 12, 10, 15 and 7, two
                    // members are greater, so the rank is 3.
                    if (dvalue > valueToRank) {
                        rank++;
                    }
                } else {
                    // A member value that is not numeric is reported as a type mismatch on
                    // argument 2, the expression.
                    onFunctionArgTypeMismatchError(context
                            , 2
                            , "numeric"
                            , value.getFriendlyTypeName());
                }
            }
        }

        @Override
        public OlapEntity onDone(GFContext context
        ) {
            synchronized (LOCK) {
                if (tupleToRank == null) {
                    return new OlapNumericEntity(0L, true);
                }
                if (valueToRankNull) {
                    return OlapRankFunction.asEmpty();
                }
                if (found) {
                    return new OlapNumericEntity(rank, true);
                }
                // The tuple was not met: the result is 0 if some member was seen, or else a type
                // mismatch on argument 1, which expects a non-empty set.
                return onMissingTuple(isEmpty
                        , () -> (OlapScalarEntity) onFunctionArgTypeMismatchError(context
                                , 1
                                , "non-empty-set"
                                , "{}"));
            }
        }

    }

    /**
     * Accepts two or three arguments. Only position 2, the numeric expression, is treated as a
     * lambda that is evaluated for each set member.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public boolean isLambda(int pos) {
            switch (pos) {
                case 2:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context
            , OlapFunctionCallInstr callInstr
            , OlapInstr[] args
            , OlapPreparedInstr[] pArgs
    ) {
        // A present third argument selects the callback-driven prepared instruction; otherwise
        // preparation is left to the base class.
        if (2 < args.length
                && args[2] != null) {
            return new OlapRankApplyLambdaPreparedInstr(callInstr
                    , args
                    , this
                    , pArgs
                    , Callback::new
            );
        } else {
            return super.doPrepareFunctionCall(context
                    , callInstr
                    , args
                    , pArgs
            );
        }
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args
    ) {
        // This path handles only the two-argument form. The lambda form is expected to go through
        // Callback.
        if (!args.isMissingArg(2)) {
            throw new RuntimeException("internal error: inconsistent rank() processing");
        }
        OlapTuple tupleToRank = args.toTuple(context 
                , 0
                , true
        );
        if (tupleToRank == null) {
            return new OlapNumericEntity(0L, true);
        }
        OlapTupleSet<? extends OlapTuple> set = args.toSet(context 
                , 1);
        // rank is the position of the current member and grows after each non-matching one.
        // Example: tuple C in {A, B, C} returns 3.
        int rank = 1;
        OlapIterator<? extends OlapTuple> tuples = set.getIterator(false);
        boolean isEmpty = true;
        tuples.reset();
        OlapTuple tuple;
        while ((tuple = tuples.next()) != null) {
            if (tuple.equals(tupleToRank)) {
                return new OlapNumericEntity(rank, true);
            }
            rank++;
            isEmpty = false;
        }
        // Reached when the tuple was not found: isEmpty is still true only when the set had no
        // members at all.
        return onMissingTuple(isEmpty
                , () -> (OlapScalarEntity) args.onFunctionArgTypeMismatchError(context
                        , 1
                        , "non-empty-set"
                        , "{}"));
    }

    @FunctionalInterface
    private interface OnError {
        OlapScalarEntity onError();
    }

    /**
     * Shared by both paths. The error supplier runs only for an empty set; any other set missing
     * the tuple yields 0.
     */
    private static OlapScalarEntity onMissingTuple(boolean setIsEmpty, OnError error) {
        if (setIsEmpty) {
            return error.onError();
        } else {
            // missing tuple means rank 0 is returned
            return new OlapNumericEntity(0L, true);
        }
    }

}
