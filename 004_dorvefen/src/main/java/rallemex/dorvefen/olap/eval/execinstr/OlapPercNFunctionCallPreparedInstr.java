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
 * PercN(a, b [, c]): a / b; empty when a is empty, c (or empty) when b is empty or zero.
 */
public class OlapPercNFunctionCallPreparedInstr extends OlapMathFunctionCallPreparedInstr {

    public OlapPercNFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
        super(functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        return new GFPercNNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, createArgsGFTree(context));
    }

    static class GFPercNNode extends GFMathFunctionCallNode {
        GFPercNNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args) {
            super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
        }

        @Override
        public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
            return S_NonEmptyBehaviorOperator.percN(context, args);
        }

        @Override
        protected OlapEntity doEvalX(GFContext context, GFTupleEvaluator cache) {
            final OlapScalarEntity dividend = evalArgValue(context, cache, 0);
            // An empty dividend returns before the divisor is evaluated, so the divisor is never
            // computed in that case.
            if (dividend.isMdxNull())
                return OlapEmptyEntity.INSTANCE;
            final OlapScalarEntity divisor = evalArgValue(context, cache, 1);
            // The dividend type is only checked after the divisor is evaluated.
            if (!(dividend instanceof OlapNumericEntity a))
                return (OlapEntity) onTypeMismatchError(context, "numeric", dividend.getFriendlyTypeName());
            // A zero or empty divisor gives the third argument as evaluated, with no numeric
            // check, or empty without it: PercN(5, 0, -1) = -1 and PercN(5, 0) is empty. A -0.0
            // divisor also counts as zero.
            if (divisor.isMdxNull() || (divisor instanceof OlapNumericEntity b0 && b0.doubleValue() == 0))
                return args.length > 2 ? evalArgValue(context, cache, 2) : OlapEmptyEntity.INSTANCE;
            // A non-numeric divisor skips the zero test above and ends up here.
            if (!(divisor instanceof OlapNumericEntity b))
                return (OlapEntity) onTypeMismatchError(context, "numeric", divisor.getFriendlyTypeName());
            // This is the plain ratio, not multiplied by 100: PercN(1, 4) = 0.25.
            return new OlapNumericEntity(a.doubleValue() / b.doubleValue());
        }
    }
}
