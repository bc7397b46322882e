package rallemex.dorvefen.olap.eval.execinstr.gf.context.impl;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;

/**
 * Context of a STRTOxxx(..., CONSTRAINED) evaluation: same state as the context it is created
 * from, but only member names may be resolved.
 */
public class GFConstrainedContext extends GFContext {
    public GFConstrainedContext(GFContext context) {
        super(context.getEvalContext());
        // Shares the source context's current frame chain, so current members resolve exactly as
        // in the source context.
        popEvaluatedTuple(context.getEvaluationFrame());
    }

    @Override
    public boolean isConstrained() {
        return true;
    }
}
