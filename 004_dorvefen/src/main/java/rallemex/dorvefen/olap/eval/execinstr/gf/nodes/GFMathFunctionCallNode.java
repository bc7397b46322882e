package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

/**
 * Node of a function evaluating itself from the values of its arguments (doEvalX) instead of
 * through the function.
 */
public abstract class GFMathFunctionCallNode extends GFFunctionCallNode<OlapFunction> {

    protected GFMathFunctionCallNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // This bypasses the base evaluate, so these nodes get no function usage check, no argument
        // count check and no executor.
        return doEvalX(context, evaluator);
    }

    protected abstract OlapEntity doEvalX(GFContext context, GFTupleEvaluator cache);

    /**
     * The value of the argument, MDX null included.
     */
    protected OlapScalarEntity evalArgValue(GFContext context, GFTupleEvaluator cache, int argNb) {
        final OlapEntity entity = args[argNb].execute(context, cache);
        // A scalar result is returned as is, including an MDX null scalar.
        if (entity instanceof OlapScalarEntity scalar)
            return scalar;
        // A non-scalar MDX null becomes the empty value instead of going through toValue.
        if (entity.isMdxNull())
            return OlapEmptyEntity.INSTANCE;
        return entity.toValue(context, cache);
    }
}
