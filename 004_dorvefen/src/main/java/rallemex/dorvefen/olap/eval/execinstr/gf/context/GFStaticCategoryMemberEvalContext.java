package rallemex.dorvefen.olap.eval.execinstr.gf.context;

import rallemex.dorvefen.olap.eval.select.context.OlapStaticCategoryMemberFormulaEvaluationContext;

/**
 * GF context of the formula of a static category member.
 */
public class GFStaticCategoryMemberEvalContext extends GFContext {
    /**
     * Adds no state or behaviour to GFContext beyond the wrapped static category member formula
     * context.
     */
    public GFStaticCategoryMemberEvalContext(OlapStaticCategoryMemberFormulaEvaluationContext context) {
        super(context);
    }
}
