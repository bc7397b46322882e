package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;

/**
 * Context of the evaluation of the formula (set of tuples) of a category member.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public abstract class OlapCategoryMemberFormulaEvaluationContext extends OlapEvaluationContext {

    protected OlapCategoryMemberFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext) {
        // Never flagged as in a sub-query, so sub-query forbidden functions are not checked for
        // these formulas.
        super(scontext, false);
    }
}
