package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Base of the nodes choosing a branch from a boolean condition (IIF, CASE).
 */
public abstract class GFConditionalNode extends GFNode {
    protected GFConditionalNode(boolean markedForValueEvaluation) {
        super(markedForValueEvaluation);
    }

    /**
     * A null or empty condition counts as false.
     */
    protected boolean evalCondition(GFContext context, GFTupleEvaluator evaluator, GFNode condition) {
        final OlapEntity entity = condition.execute(context, evaluator);
        if (entity.isMdxNull())
            return false;
        final OlapScalarEntity value = entity.toValue(context, evaluator);
        if (value.isMdxNull())
            return false;
        return value.asBoolean();
    }
}
