package rallemex.dorvefen.olap.eval.execinstr.gf.context;

import rallemex.dorvefen.olap.eval.select.context.OlapPerspectiveExpressionEvaluationContext;

/**
 * GF context of the expressions of a perspective definition.
 */
public class GFPerspectiveExprEvalContext extends GFContext {
    /**
     * Adds no state or behaviour to GFContext beyond the wrapped perspective expression context.
     */
    public GFPerspectiveExprEvalContext(OlapPerspectiveExpressionEvaluationContext context) {
        super(context);
    }
}
