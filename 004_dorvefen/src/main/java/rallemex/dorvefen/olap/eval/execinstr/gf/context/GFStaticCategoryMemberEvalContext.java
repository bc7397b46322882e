package rallemex.dorvefen.olap.eval.execinstr.gf.context;

/**
 * GF context of the formula of a static category member.
 */
public class GFStaticCategoryMemberEvalContext extends GFContext {
    public GFStaticCategoryMemberEvalContext(OlapStaticCategoryMemberFormulaEvaluationContext context) {
        super(context);
    }
}
