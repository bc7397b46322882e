/*
 * Variant of the general lambda tuple evaluator that answers non-emptiness rather than values.
 * Each lambda result becomes ONE_AS_LONG, the empty entity, or a tuple's non-empty value from the
 * mini-tuple evaluator. The first call to evalLambdaForLambdaTuple runs the lambda once. If that
 * result is a tuple set, it is kept in set2, and every later call scans that set instead of
 * executing the lambda again; otherwise later calls run evalLambdaX each time. The choice made on
 * the first call stays for the life of the instance.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapBlankTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNonEmptyApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTupleNode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFNonEmptyGeneralLambdaTupleEvaluator extends GFGeneralLambdaTupleEvaluator {
    /**
     * Becomes true on the first lambda-tuple call; set2 stays null from then on unless that first
     * result was a tuple set.
     */
    private boolean set2init;
    @Nullable private OlapTupleSet<? extends OlapTuple> set2;

    public GFNonEmptyGeneralLambdaTupleEvaluator(OlapProperties properties,
                                                 GFTupleEvaluator other,
                                                 GFNonEmptyApplyLambdaNode lambdaNode,
                                                 double fastEstimatedSize) {
        super(properties, other, lambdaNode, fastEstimatedSize);
    }

    @Override
    protected OlapEntity evalLambdaForLambdaTuple(GFContext context,
                                                  GFMiniTupleEvaluator miniTupleEvaluator,
                                                  GFNode lambda) {
        // Three paths: not yet initialised, initialised without a cached set, or initialised with
        // a set to scan.
        if(set2init) {
            if(set2 == null) {
                return evalLambdaX(context, miniTupleEvaluator, lambda);
            } else {
                return doEvalLambdaForSet2(context, miniTupleEvaluator);
            }
        } else {
            return evalLambdaForLambdaTupleInit(context, miniTupleEvaluator, lambda);
        }
    }

    @Override
    protected OlapEntity evalLambdaForBlankTuple(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator) {
        // The blank tuple bypasses the lambda and asks directly for its non-empty value.
        return miniTupleEvaluator.getValueForNonEmpty(context, OlapBlankTuple.INSTANCE);
    }

    private OlapEntity evalLambdaX(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator, GFNode lambda) {
        // Shortcut: a tuple node marked for value evaluation is looked up by its tuple without
        // executing the node.
        if(lambda instanceof GFTupleNode && lambda.isMarkedForValueEvaluation()) {
            GFTupleNode tNode = (GFTupleNode) lambda;
            OlapTuple tuple = tNode.getTuple();
            return miniTupleEvaluator.getValueForNonEmpty(context, tuple);
        } else {
            OlapEntity evaluatedLambda = lambda.execute(context, miniTupleEvaluator);
            // An MDX null lambda result counts as empty.
            if(evaluatedLambda.isMdxNull()) {
                return OlapEmptyEntity.INSTANCE;
            } else {
                // Tuple sets are returned unchanged so that the init path can detect and cache
                // them.
                if(evaluatedLambda instanceof OlapTupleSet) {
                    return evaluatedLambda;
                } else if(evaluatedLambda instanceof OlapTuple) {
                    return miniTupleEvaluator.getValueForNonEmpty(context, (OlapTuple) evaluatedLambda);
                } else {
                    // Any other entity is turned into a value when that is applicable, then
                    // reduced by isNoEmpty.
                    if(evaluatedLambda.isToValueApplicable(context, miniTupleEvaluator)) {
                        OlapEntity res = evaluatedLambda.toValue(context, miniTupleEvaluator);
                        return isNoEmpty(res);
                    } else {
                        return isNoEmpty(evaluatedLambda);
                    }
                }
            }
        }
    }

    private OlapScalarEntity isNoEmpty(OlapEntity value) {
        // Any non-null value, including zero, maps to ONE_AS_LONG; only an MDX null maps to the
        // empty entity.
        return !value.isMdxNull() ? OlapNumericEntity.ONE_AS_LONG : OlapEmptyEntity.INSTANCE;
    }

    private OlapEntity evalLambdaForLambdaTupleInit(GFContext context,
                                                    GFMiniTupleEvaluator miniTupleEvaluator,
                                                    GFNode lambda) {
        // Set before evaluating, so if evalLambdaX throws, later calls skip init and take the
        // evalLambdaX path.
        this.set2init = true;
        OlapEntity evaluatedLambda = evalLambdaX(context, miniTupleEvaluator, lambda);
        if(evaluatedLambda instanceof OlapTupleSet) {
            // Unchecked cast; the instanceof test above only guarantees an OlapTupleSet.
            set2 = (OlapTupleSet<? extends OlapTuple>) evaluatedLambda;
            evaluatedLambda = doEvalLambdaForSet2(context, miniTupleEvaluator);
        }
        return evaluatedLambda;
    }

    private OlapEntity doEvalLambdaForSet2(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator) {
        // Stops at the first tuple whose non-empty value is not MDX null. For tuples [a, b, c]
        // where a is empty and b is not, it returns 1 after two lookups. An empty set returns the
        // empty entity.
        List<? extends OlapTuple> tuples = set2.asTupleList().getTuples();
        for(int ii = 0; ii < tuples.size(); ii++) {
            OlapTuple tuple = tuples.get(ii);
            if(!miniTupleEvaluator.getValueForNonEmpty(context, tuple).isMdxNull()) {
                return OlapNumericEntity.ONE_AS_LONG;
            }
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
