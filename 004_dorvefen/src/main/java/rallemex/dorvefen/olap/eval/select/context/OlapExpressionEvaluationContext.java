package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;

/**
 * Context of an expression of the schema definition (perspectives, authorizations...): static,
 * evaluated outside any query.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public abstract class OlapExpressionEvaluationContext extends OlapEvaluationContext {

    /**
     * Always static, whatever the statement: isStatic and the tuple visibility are both fixed.
     */
    protected OlapExpressionEvaluationContext(OlapMdxStatementWithCubeSelectExecutionContext scontext) {
        super(scontext, false);
    }

    @Override
    public boolean isStatic() {
        return true;
    }

    @Override
    public GFEvalTupleVisibility getEvalTupleVisibility() {
        return GFEvalTupleVisibility.STATIC;
    }
}
