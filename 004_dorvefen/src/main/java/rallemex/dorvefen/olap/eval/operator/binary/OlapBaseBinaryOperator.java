package rallemex.dorvefen.olap.eval.operator.binary;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.operator.common.OlapOperatorName;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

/**
 * Dispatches on the operands: an MDX null operand goes to executeForNull, two operands having a
 * value to executeForScalar, anything else to executeForNoScalar.
 */
public abstract class OlapBaseBinaryOperator implements OlapBinaryOperator {
    private final OlapOperatorName name;

    protected OlapBaseBinaryOperator(OlapOperatorName name) {
        this.name = name;
    }

    @Override
    public OlapOperatorName getName() {
        return name;
    }

    @Override
    public boolean isAlwaysScalar() {
        // Overridden by operators whose result can be a set, as the arithmetic operators' is for
        // set operands.
        return true;
    }

    @Override
    public OlapEntity execute(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right) {
        // Nulls are checked first, so a null operand never reaches toValue; each subclass decides
        // what null means.
        if (left.isMdxNull() || right.isMdxNull()) {
            return executeForNull(context, evaluator, left, right);
        }
        // Both sides must give a value; member * set, for instance, goes to executeForNoScalar
        // instead.
        if (left.isToValueApplicable(context, evaluator) && right.isToValueApplicable(context, evaluator)) {
            return executeForScalar(context, left.toValue(context, evaluator), right.toValue(context, evaluator));
        }
        return executeForNoScalar(context, left, right);
    }

    public abstract OlapScalarEntity<?> executeForScalar(GFContext context, OlapScalarEntity leftScalar, OlapScalarEntity rightScalar);

    public abstract OlapEntity executeForNull(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right);

    protected abstract OlapEntity executeForNoScalar(GFContext context, OlapEntity left, OlapEntity right);

    @Override
    public OlapEntity onOperatorSyntaxError(GFContext context, OlapEntity left, @Nullable OlapEntity right) {
        // The base version always throws; the return type only lets callers write "return
        // onOperatorSyntaxError(...)". An unknown right side shows as "?".
        throw new OlapEvaluationException(context, OlapErrorCode.BINARY_OPERATOR_SYNTAX_ERROR, name.mdx(),
                left.getFriendlyTypeName(), right != null ? right.getFriendlyTypeName() : "?");
    }

    /**
     * No non-empty behavior is known for an operator by default.
     */
    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws OlapNonEmptyBehaviorException {
        // Throwing means no non-empty behavior can be derived; operators that have one override
        // this.
        throw new OlapNonEmptyBehaviorException("operator " + name.mdx());
    }

    protected static OlapScalarEntity<?> asBoolean(boolean value) {
        // Shared TRUE and FALSE constants are returned, so no new boolean entity is created.
        return value ? OlapBooleanEntity.TRUE : OlapBooleanEntity.FALSE;
    }

    @Override
    public String toString() {
        return name.mdx();
    }
}
