package rallemex.dorvefen.olap.eval.operator.binary;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.operator.common.OlapOperatorName;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarMissingOperatorException;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * + - * / ^ and || on values (an empty side counts as empty: 0 or ""); on sets + is the union,
 * - the difference and * the crossjoin.
 */
public class OlapArithmeticBinaryOperator extends OlapBaseBinaryOperator {
    public OlapArithmeticBinaryOperator(OlapOperatorName name) {
        super(name);
    }

    @Override
    public boolean isAlwaysScalar() {
        return false;
    }

    @Override
    public OlapScalarEntity<?> executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar) {
        try {
            // Scalar rules come from OlapScalarOperators, keyed by operator and by the operand
            // classes.
            switch (getName()) {
                case PLUS:
                    return OlapScalarOperators.sum(leftScalar, rightScalar);
                case MINUS:
                    return OlapScalarOperators.minus(leftScalar, rightScalar);
                case MULTIPLY:
                    return OlapScalarOperators.multiply(leftScalar, rightScalar);
                case DIVIDE:
                    return OlapScalarOperators.divide(leftScalar, rightScalar);
                case POWER:
                    return OlapScalarOperators.power(leftScalar, rightScalar);
                default:
                    // Any name other than the five arithmetic ones, CONCAT included, concatenates
                    // the string forms of both sides.
                    return new OlapStringEntity(leftScalar.asString() + rightScalar.asString());
            }
        } catch (OlapScalarMissingOperatorException ex) {
            // A missing rule for the operand classes, e.g. a string minus a date, becomes the
            // operator syntax error; the inherited version throws, so the cast is never reached.
            return (OlapScalarEntity<?>) onOperatorSyntaxError(context, leftScalar, rightScalar);
        }
    }

    @Override
    public OlapEntity executeForNull(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // Only two null sides give empty. A single null side is still computed with an empty
        // value, so null + 5 gives 5 through the empty/numeric sum rule.
        if (left.isMdxNull() && right.isMdxNull()) {
            return OlapEmptyEntity.INSTANCE;
        }
        return executeForScalar(context, asValue(context, evaluator, left, right), asValue(context, evaluator, right, left));
    }

    private OlapScalarEntity asValue(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity entity, OlapEntity other) {
        if (entity.isMdxNull()) {
            // A null that is itself a scalar is kept with its own class; any other null becomes
            // the empty entity, which the scalar rules treat as 0 or "".
            return entity instanceof OlapScalarEntity scalar ? scalar : OlapEmptyEntity.INSTANCE;
        }
        if (entity instanceof OlapScalarEntity scalar) {
            return scalar;
        }
        if (entity.isToValueApplicable(context, evaluator)) {
            return entity.toValue(context, evaluator);
        }
        // The other operand is passed only so that the error message names both types.
        return (OlapScalarEntity) onOperatorSyntaxError(context, entity, other);
    }

    @Override
    protected OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right) {
        // Both sides must convert to sets; a set with a value on either side is a syntax error.
        if (!left.isToSetApplicable(context) || !right.isToSetApplicable(context)) {
            return onOperatorSyntaxError(context, left, right);
        }
        List<? extends OlapTuple> lTuples = left.toSet(context).asTupleList().getTuples();
        List<? extends OlapTuple> rTuples = right.toSet(context).asTupleList().getTuples();
        switch (getName()) {
            case PLUS: {
                // The union keeps first occurrences in order, left side first, and also drops
                // duplicates within one side: {a, b, a} + {b, c} gives {a, b, c}.
                Set<OlapTuple> union = new LinkedHashSet<>(lTuples);
                union.addAll(rTuples);
                return OlapSetFactory.instance(new ArrayList<>(union));
            }
            case MINUS: {
                Set<OlapTuple> except = new LinkedHashSet<>(lTuples);
                // Duplicates on the left also collapse here: {a, b, a} - {b} gives {a}.
                rTuples.forEach(except::remove);
                return OlapSetFactory.instance(new ArrayList<>(except));
            }
            case MULTIPLY: {
                // The capacity is the exact result size, e.g. 3 left tuples and 4 right ones give
                // 12.
                List<OlapTuple> crossjoin = new ArrayList<>(lTuples.size() * rTuples.size());
                for (OlapTuple lTuple : lTuples) {
                    for (OlapTuple rTuple : rTuples) {
                        // The result grows as the product of both sizes, so cancellation is
                        // checked for every pair.
                        context.assertNotCancelling("crossjoin");
                        // Each result tuple is the left tuple followed by the right one, so the
                        // order is left-major.
                        crossjoin.add(OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), null, new OlapTuple[]{lTuple, rTuple}));
                    }
                }
                return OlapSetFactory.instance(crossjoin);
            }
            default:
                return onOperatorSyntaxError(context, left, right);
        }
    }

    /**
     * The set operators apply to the entities themselves, not to their values.
     */
    @Override
    public OlapEntity execute(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // The set path is taken only when neither side is a scalar, both sides convert to sets and
        // at least one is already a set; member + member still goes through values, and || always
        // does.
        if (getName() != OlapOperatorName.CONCAT && !(left instanceof OlapScalarEntity) && !(right instanceof OlapScalarEntity)
                && left.isToSetApplicable(context) && right.isToSetApplicable(context) && (isSet(left) || isSet(right))) {
            return executeForNoScalar(context, left, right);
        }
        return super.execute(context, evaluator, left, right);
    }

    private static boolean isSet(OlapEntity entity) {
        return entity instanceof OlapTupleSet;
    }
}
