package rallemex.dorvefen.olap.eval.execinstr.gf.context;

import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorEvaluationContext;

/**
 * GF context used to prepare and analyse the formulas of calculated members for their non empty behavior.
 */
public class GFNonEmptyBehaviorEvalContext extends GFContext {
    /**
     * Adds no state or behaviour to GFContext; everything comes from the wrapped non empty
     * behavior context.
     */
    public GFNonEmptyBehaviorEvalContext(OlapNonEmptyBehaviorEvaluationContext context) {
        super(context);
    }
}
