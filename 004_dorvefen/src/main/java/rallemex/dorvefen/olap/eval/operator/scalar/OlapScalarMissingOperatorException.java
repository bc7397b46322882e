package rallemex.dorvefen.olap.eval.operator.scalar;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

/**
 * No rule is registered for this operator and these operand types (e.g. a string minus a date).
 */
public class OlapScalarMissingOperatorException extends RuntimeException {
    /**
     * Fixed because the exception is Serializable through RuntimeException.
     */
    private static final long serialVersionUID = 2634710958340741829L;

    public OlapScalarMissingOperatorException(String operator, OlapScalarEntity ent1, OlapScalarEntity ent2) {
        // Simple class names keep the message short, e.g. "missing operator [sum] for
        // [OlapStringEntity] and [OlapNumericEntity]".
        super("missing operator [" + operator + "] for [" + ent1.getClass().getSimpleName() + "] and [" + ent2.getClass().getSimpleName() + "]");
    }

    public OlapScalarMissingOperatorException(String operator, OlapScalarEntity ent) {
        super("missing operator [" + operator + "] for [" + ent.getClass().getSimpleName() + "]");
    }
}
