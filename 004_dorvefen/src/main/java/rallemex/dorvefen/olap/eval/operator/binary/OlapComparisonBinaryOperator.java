package rallemex.dorvefen.olap.eval.operator.binary;

import rallemex.dorvefen.olap.eval.operator.common.OlapOperatorName;

/**
 * = <> < <= > >=; an empty side is lower than any value and equal to another empty side.
 */
public class OlapComparisonBinaryOperator extends OlapBinaryStrictComparisonOperator {
    public OlapComparisonBinaryOperator(OlapOperatorName name) {
        super(name);
    }

    @Override
    protected boolean evaluateComparison(int comp) {
        switch (getName()) {
            case EQUALS:
                return comp == 0;
            case NOT_EQUALS:
                return comp != 0;
            case LESS:
                return comp < 0;
            case LESS_OR_EQUALS:
                return comp <= 0;
            case GREATER:
                return comp > 0;
            default:
                // Only GREATER_OR_EQUALS reaches the default.
                return comp >= 0;
        }
    }

    @Override
    protected boolean evaluateComparisonForNull(boolean leftNull, boolean rightNull) {
        // Null ranks lowest: null against a value compares as -1, so null < 5 and null = null are
        // both true.
        return evaluateComparison(leftNull == rightNull ? 0 : leftNull ? -1 : 1);
    }
}
