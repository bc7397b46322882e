package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.cube.OlapCube;

/**
 * Context of the evaluation of the formula of a named set.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public abstract class OlapSetFormulaEvaluationContext extends OlapEvaluationContext {
    private final OlapCube cube;

    protected OlapSetFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
        // Takes the statement context, so the limits and executors come from the running
        // statement.
        super(scontext, false);
        this.cube = cube;
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    public abstract boolean isDynamicSetEvaluation();

    /**
     * The maximum count of tuples a named set may hold once materialized.
     */
    public int getTidyMaxAxisMaterializeCount() {
        // The limit is whatever the statement's MDX executors derive from the request's tidy max
        // row count.
        return statementExecutionContext.getMdxExecutors().getTidyMaterializedAxisTupleCountMax(statementExecutionContext.getRequestContext().getTidyMaxRowCount());
    }
}
