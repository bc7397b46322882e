/*
 * Picks the first argument value that is neither MDX null nor an empty tuple set, falling back to
 * the shared null entity. The prepared instruction builds nodes for its arguments and wraps them
 * in the nested node class, which does the actual evaluation. Arguments are executed left to right
 * and the loop stops at the first usable one, so later arguments are not executed once a result is
 * found. Non-empty behavior is derived from the same argument nodes through the coalesce-empty
 * operator.
 */
package rallemex.dorvefen.plugin.olapfunctions.others.instr;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapMathFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFMathFunctionCallNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;

public class OlapCoalesceNullFunctionCallPreparedInstr extends OlapMathFunctionCallPreparedInstr {
    public OlapCoalesceNullFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
        super(functionCallInstr, functionCallArgInstrs, function, args);
    }

    /**
     * The base tree builder is not called because this method returns the coalesce node in place
     * of the generic math function node.
     */
    @SuppressWarnings({"MethodDoesntCallSuperMethod"})
    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // Argument subtrees are built first so the new node can hold them and execute each one
        // lazily in order.
        GFNode[] nArgs = createArgsGFTree(context);

        return new GFCoalesceNullFunctionCallNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, nArgs);
    }

    public static class GFCoalesceNullFunctionCallNode extends GFMathFunctionCallNode {

        public GFCoalesceNullFunctionCallNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args) {
            super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
        }

        @Override
        public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
            // Emptiness rules come from the coalesce-empty operator over the argument nodes rather
            // than from the generic math function behavior.
            return S_NonEmptyBehaviorOperator.coalesceEmpty(context, args);
        }

        @Override
        protected OlapEntity doEvalX(GFContext context, GFTupleEvaluator cache) {
            // For arguments (null, empty set, 5) the first two are skipped and 5 is returned
            // without executing anything after it.
            for (int ii = 0; ii < args.length; ii++) {
                OlapEntity entity = args[ii].execute(context, cache);

                if (!entity.isMdxNull()) {
                    // A non-null scalar such as 0 is returned as is; only tuple sets get the extra
                    // emptiness check.
                    if (!(entity instanceof OlapTupleSet))
                        return entity;

                    // A non-empty set is returned in its converted form; an empty set falls
                    // through to the next argument.
                    OlapTupleSet<? extends OlapTuple> set = entity.toSet(context);
                    if (!set._isEmpty())
                        return set;
                }
            }

            // Reached when there are no arguments or every argument was null or an empty set.
            return OlapNullEntity.INSTANCE;
        }
    }
}
