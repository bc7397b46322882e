/*
 * Computes a binary operation inside a lambda tree: both operand lambdas are evaluated, then the
 * node's operator is applied to their scalar results in the shared evaluation context.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFBinaryOperatorNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.operator.binary.OlapBinaryOperator;

public class GFBinaryOperatorLambda extends GFLambda {

    private final GFBinaryOperatorNode binaryOperator;
    private final GFLambda left;
    private final GFLambda right;

    public GFBinaryOperatorLambda(GFLambdaContext context, GFBinaryOperatorNode binaryOperator, GFLambda left, GFLambda right) {
        super(context);
        this.binaryOperator = binaryOperator;
        this.left = left;
        this.right = right;
    }

    @Override
    protected OlapScalarEntity evaluate() {
        // Both operands are always evaluated, left first; nothing short-circuits, even for
        // operators whose result could follow from one side.
        OlapScalarEntity leftV = left.evaluate();
        OlapScalarEntity rightV = right.evaluate();

        OlapBinaryOperator operator = binaryOperator.getOperator();
        GFContext eContext = context.getEvalContext();
        // The operator receives a null tuple evaluator, so it works only on the two scalar values.
        GFTupleEvaluator evaluator = null;

        // The cast throws ClassCastException if the operator returns a non-scalar entity.
        OlapScalarEntity res = (OlapScalarEntity) operator.execute(eContext, evaluator, leftV, rightV);

        return res;
    }
}
