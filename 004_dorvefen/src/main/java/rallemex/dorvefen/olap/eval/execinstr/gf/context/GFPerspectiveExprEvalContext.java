package rallemex.dorvefen.olap.eval.execinstr.gf.context;

/**
 * GF context of the expressions of a perspective definition.
 */
public class GFPerspectiveExprEvalContext extends GFContext {
    public GFPerspectiveExprEvalContext(OlapPerspectiveExpressionEvaluationContext context) {
        super(context);
    }
}
