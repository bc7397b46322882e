package rallemex.dorvefen.olap.eval.execinstr.gf.context;

import rallemex.dorvefen.olap.eval.select.context.OlapSlicerEvaluationContext;

/**
 * GF context of the slicer (WHERE) evaluation.
 */
public class GFSlicerEvalContext extends GFContext {
    /**
     * Adds no state of its own beyond the wrapped slicer context.
     */
    public GFSlicerEvalContext(OlapSlicerEvaluationContext context) {
        super(context);
    }
}
