package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.cube.OlapCube;

/**
 * Context evaluating a named set for the Excel (XMLA) clients, outside any query.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapExcelSetEvaluationContext extends OlapEvaluationContext {
    private final boolean dynamic;

    /**
     * The one flag sets both isStatic and the tuple visibility, so the two always agree; the false
     * passed to the parent is the same either way.
     */
    public OlapExcelSetEvaluationContext(OlapMdxStatementExecutionContext scontext, boolean dynamic) {
        super(scontext, false);
        this.dynamic = dynamic;
    }

    @Override
    public String getUsage() {
        return "excel set";
    }

    @Override
    public OlapCube getCube() {
        // The cube is always the statement's cube, because this context is evaluated outside any
        // query.
        return statementExecutionContext.getCube();
    }

    @Override
    public boolean isStatic() {
        return !dynamic;
    }

    @Override
    public GFEvalTupleVisibility getEvalTupleVisibility() {
        return dynamic ? GFEvalTupleVisibility.DYNAMIC : GFEvalTupleVisibility.STATIC;
    }
}
