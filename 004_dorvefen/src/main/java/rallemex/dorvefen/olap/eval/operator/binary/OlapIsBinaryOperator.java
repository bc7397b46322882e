package rallemex.dorvefen.olap.eval.operator.binary;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.operator.common.OlapOperatorName;

import org.jetbrains.annotations.Nullable;

/**
 * x IS y, x IS NOT y: whether both sides are the same entity (member, tuple...) or both null; the
 * values are not looked at.
 */
public class OlapIsBinaryOperator extends OlapBaseBinaryOperator {
    public OlapIsBinaryOperator(OlapOperatorName name) {
        super(name);
    }

    @Override
    public OlapEntity execute(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // Null IS null is true. A non-null left is compared with equals, so null on the right
        // alone decides nothing.
        boolean same = left.isMdxNull() ? right.isMdxNull() : left.equals(right);
        return asBoolean(getName() == OlapOperatorName.IS ? same : !same);
    }

    @Override
    public OlapScalarEntity<?> executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        // The cast holds because execute always returns a boolean entity.
        return (OlapScalarEntity<?>) execute(context, null, leftScalar, rightScalar);
    }

    @Override
    public OlapEntity executeForNull(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // IS ignores values, so every dispatch route ends in the same identity test.
        return execute(context, evaluator, left, right);
    }

    @Override
    protected OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right) {
        return execute(context, null, left, right);
    }
}
