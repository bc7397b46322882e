package rallemex.dorvefen.olap.eval.execinstr.gf.context;

/**
 * GF context of a schema static function.
 */
public class GFStaticFunctionEvalContext extends GFContext {
    public GFStaticFunctionEvalContext(OlapStaticFunctionEvaluationContext context) {
        super(context);
    }
}
