package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFMathFunctionCallNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorOperator;

/**
 * MinusN(a, b [, c]): a - b - c where an empty value counts as 0; empty when all are empty.
 */
public class OlapMinusNFunctionCallPreparedInstr extends OlapMathFunctionCallPreparedInstr {

    public OlapMinusNFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
        super(functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        return new GFMinusNNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, createArgsGFTree(context));
    }

    static class GFMinusNNode extends GFMathFunctionCallNode {
        GFMinusNNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args) {
            super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
        }

        @Override
        public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
            return S_NonEmptyBehaviorOperator.minusN(context, args);
        }

        @Override
        protected OlapEntity doEvalX(GFContext context, GFTupleEvaluator cache) {
            boolean empty = true;
            double res = 0;
            // Empty arguments are skipped; the first non-numeric value stops the loop with the
            // type-mismatch result.
            for (int ii = 0; ii < args.length; ii++) {
                final OlapScalarEntity value = evalArgValue(context, cache, ii);
                if (value.isMdxNull())
                    continue;
                if (!(value instanceof OlapNumericEntity numeric))
                    return (OlapEntity) onTypeMismatchError(context, "numeric", value.getFriendlyTypeName());
                empty = false;
                // Only argument 0 starts the result; any later value is subtracted, even when the
                // earlier ones were empty: MinusN(empty, 5, 2) = 0 - 5 - 2 = -7 and MinusN(10,
                // empty, 3) = 7.
                res = ii == 0 ? numeric.doubleValue() : res - numeric.doubleValue();
            }
            // When every argument is empty the result is empty, not 0.
            return empty ? OlapEmptyEntity.INSTANCE : new OlapNumericEntity(res);
        }
    }
}
