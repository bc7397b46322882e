package rallemex.dorvefen.olap.eval.operator.binary;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.operator.common.OlapOperatorName;

import org.jetbrains.annotations.Nullable;

/**
 * tuple IN set, tuple NOT IN set: whether the member or tuple is one of the tuples of the set (a
 * null tuple is in no set).
 */
public class OlapInBinaryOperator extends OlapBaseBinaryOperator {
    public OlapInBinaryOperator(OlapOperatorName name) {
        super(name);
    }

    @Override
    public OlapEntity execute(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // Both checks skip null sides, so null IN s and t IN null are valid and give false, or
        // true for NOT IN.
        if (!right.isMdxNull() && !right.isToSetApplicable(context)) {
            return onOperatorSyntaxError(context, left, right);
        }
        if (!left.isMdxNull() && !left.isToTupleApplicable(context)) {
            return onOperatorSyntaxError(context, left, right);
        }
        boolean in = false;
        // in stays false when either side is null.
        if (!left.isMdxNull() && !right.isMdxNull()) {
            OlapTuple tuple = left.toTuple(context);
            in = right.toSet(context).asTupleList().getTuples().contains(tuple);
        }
        return asBoolean(getName() == OlapOperatorName.IN ? in : !in);
    }

    @Override
    public OlapScalarEntity<?> executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        // Only reached by a direct call: the overridden execute never dispatches here.
        return (OlapScalarEntity<?>) onOperatorSyntaxError(context, leftScalar, rightScalar);
    }

    @Override
    public OlapEntity executeForNull(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // Both routes go back to execute, which already covers null and non-scalar operands.
        return execute(context, evaluator, left, right);
    }

    @Override
    protected OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right) {
        return execute(context, null, left, right);
    }
}
