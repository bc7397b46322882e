package rallemex.dorvefen.olap.eval.execinstr.gf.context;

import rallemex.dorvefen.olap.eval.select.context.OlapTopLevelAxisEvaluationContext;

/**
 * GF context of an axis of the outer SELECT.
 */
public class GFTopLevelAxisEvalContext extends GFAxisEvalContext {
    /**
     * Unlike the sub-select axis context, this one carries no slicer.
     */
    public GFTopLevelAxisEvalContext(OlapTopLevelAxisEvaluationContext context) {
        super(context);
    }
}
