/*
 * Provides a leaf lambda that yields the current value of a lambda tuple, read through the tuple's
 * logic on each evaluation.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleLogic;

public class GFTupleValueLambda extends GFLambda {

    private final GFTupleNode tupleN;
    private final GFLambdaTuple tuple;
    private final GFLambdaTupleLogic tupleLogic;

    public GFTupleValueLambda(GFLambdaContext context, GFTupleNode tupleN, GFLambdaTuple tuple) {
        super(context);
        this.tupleN = tupleN;
        this.tuple = tuple;
        // The logic object is fetched once here, and each evaluate call reads value() from that
        // same object.
        this.tupleLogic = tuple.logic();
    }

    @Override
    protected OlapScalarEntity evaluate() {
        return tupleLogic.value();
    }

}
