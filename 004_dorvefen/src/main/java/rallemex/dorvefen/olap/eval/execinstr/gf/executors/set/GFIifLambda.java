/*
 * Picks one of two branch lambdas according to the value of a condition lambda, evaluating the
 * condition first and then exactly one branch.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFIifNode;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

public class GFIifLambda extends GFLambda {

    private final GFIifNode binaryOperator;
    private final GFLambda condition;
    private final GFLambda then;
    private final GFLambda otherwise;

    public GFIifLambda(GFLambdaContext context, GFIifNode binaryOperator, GFLambda condition, GFLambda then, GFLambda otherwise) {
        super(context);
        this.binaryOperator = binaryOperator;
        this.condition = condition;
        this.then = then;
        this.otherwise = otherwise;
    }

    @Override
    protected OlapScalarEntity evaluate() {
        OlapScalarEntity conditionV = condition.evaluate();

        // A null condition counts as false, as in the IIF node: the otherwise branch is taken.
        if (conditionV.isMdxNull()) {
            return otherwise.evaluate();
        }

        // A non-null condition takes the then branch only when OlapScalarOperators.isTrue accepts
        // it; every other value falls through to otherwise.
        if (OlapScalarOperators.isTrue(conditionV)) {
            return then.evaluate();
        }

        return otherwise.evaluate();
    }
}
