package rallemex.dorvefen.olap.eval.operator.binary;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.operator.common.OlapOperatorName;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarMissingOperatorException;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import org.jetbrains.annotations.Nullable;

/**
 * AND, OR, XOR on logical values; an empty side is false. AND and OR are evaluated with short
 * circuit by their own nodes (GFBinaryOperatorAndNode, GFBinaryOperatorOrNode).
 */
public class OlapLogicalBinaryOperator extends OlapBaseBinaryOperator {
    public OlapLogicalBinaryOperator(OlapOperatorName name) {
        super(name);
    }

    @Override
    public OlapScalarEntity<?> executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        // Both sides are checked before combining, so a string on either side raises the error
        // even when the result is already decided.
        boolean left = isTrue(context, leftScalar, rightScalar);
        boolean right = isTrue(context, rightScalar, leftScalar);
        switch (getName()) {
            case AND:
                return asBoolean(left && right);
            case OR:
                return asBoolean(left || right);
            default:
                return asBoolean(left ^ right);
        }
    }

    private boolean isTrue(GFContext context, OlapScalarEntity value, OlapScalarEntity other) {
        if (value.isMdxNull()) {
            return false;
        }
        // Strings are rejected before the scalar rules are asked; the inherited error throws, so
        // execution stops here.
        if (value instanceof OlapStringEntity) {
            onOperatorSyntaxError(context, value, other);
        }
        try {
            return OlapScalarOperators.isTrue(value);
        } catch (OlapScalarMissingOperatorException ex) {
            onOperatorSyntaxError(context, value, other);
            // Never reached because the error throws; the compiler still needs a return value.
            return false;
        }
    }

    @Override
    public OlapEntity executeForNull(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // null AND x is false; null OR x and null XOR x are x
        OlapEntity other = left.isMdxNull() ? right : left;
        // Two null sides give false for AND, OR and XOR alike.
        if (getName() == OlapOperatorName.AND || other.isMdxNull()) {
            return asBoolean(false);
        }
        if (!other.isToValueApplicable(context, evaluator)) {
            return onOperatorSyntaxError(context, left, right);
        }
        OlapScalarEntity value = other.toValue(context, evaluator);
        // The value is passed as both operands, so any error message names its type twice.
        return asBoolean(isTrue(context, value, value));
    }

    @Override
    protected OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right) {
        return onOperatorSyntaxError(context, left, right);
    }
}
