package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.entity.tuple.OlapBlankTuple;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

/**
 * Lambda evaluation by executing the lambda tree (no fast form); without lambda the value of the
 * current tuple is used.
 */
public class GFGeneralLambdaTupleEvaluator extends GFLambdaTupleEvaluator {

    public GFGeneralLambdaTupleEvaluator(OlapProperties properties, GFTupleEvaluator other, GFApplyLambdaNode lambdaNode, double fastEstimatedSize) {
        super(properties, other, lambdaNode, fastEstimatedSize);
    }

    @Override
    protected OlapEntity evalLambda(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator) {
        // Without a lambda the value of the current tuple stands as the lambda value.
        final GFNode lambda = lambdaNode.getLambda1();
        if (lambda == null)
            return evalLambdaForBlankTuple(context, miniTupleEvaluator);
        return evalLambdaForLambdaTuple(context, miniTupleEvaluator, lambda);
    }

    protected OlapEntity evalLambdaForLambdaTuple(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator, GFNode lambda) {
        final OlapEntity value = lambda.execute(context, miniTupleEvaluator);
        // A scalar result is expected: a non-scalar one is turned into its value when that
        // applies, otherwise it is returned as is and reaches the non-scalar callback.
        if (lambdaNode.isEvaluatingScalarEntities() && !(value instanceof OlapScalarEntity)
                && value.isToValueApplicable(context, miniTupleEvaluator))
            return value.toValue(context, miniTupleEvaluator);
        return value;
    }

    protected OlapEntity evalLambdaForBlankTuple(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator) {
        // completeTuple fills the blank tuple with the members of the evaluation frames, the
        // iterated tuple being the innermost.
        return miniTupleEvaluator.getValue(context, OlapBlankTuple.INSTANCE);
    }
}
