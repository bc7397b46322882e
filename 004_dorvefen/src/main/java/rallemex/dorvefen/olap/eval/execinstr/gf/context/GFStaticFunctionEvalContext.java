package rallemex.dorvefen.olap.eval.execinstr.gf.context;

import rallemex.dorvefen.olap.eval.select.context.OlapStaticFunctionEvaluationContext;

/**
 * GF context of a schema static function.
 */
public class GFStaticFunctionEvalContext extends GFContext {
    /**
     * Adds no state of its own beyond the wrapped static function context.
     */
    public GFStaticFunctionEvalContext(OlapStaticFunctionEvaluationContext context) {
        super(context);
    }
}
