package rallemex.dorvefen.olap.eval.operator.binary;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.operator.common.OlapOperatorName;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

/**
 * Binary MDX operator applied to the evaluated left and right operands.
 */
public interface OlapBinaryOperator {
    /**
     * The operator spelling, used in error messages, comes from this name.
     */
    OlapOperatorName getName();

    /**
     * True when the result is a scalar whatever the operands.
     */
    boolean isAlwaysScalar();

    /**
     * Operands are already evaluated. The evaluator may be null: operators in this package pass
     * null when they re-dispatch from executeForNoScalar.
     */
    OlapEntity execute(GFContext context, @Nullable GFTupleEvaluator evaluator, OlapEntity left, OlapEntity right);

    /**
     * Raises the syntax error of this operator for these operands (right is null when unknown).
     */
    OlapEntity onOperatorSyntaxError(GFContext context, OlapEntity left, @Nullable OlapEntity right);

    /**
     * Throws OlapNonEmptyBehaviorException when no behavior can be derived for these operand
     * nodes.
     */
    S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws OlapNonEmptyBehaviorException;
}
