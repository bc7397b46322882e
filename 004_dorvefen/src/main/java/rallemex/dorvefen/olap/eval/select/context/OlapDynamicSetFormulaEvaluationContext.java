package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.cube.OlapCube;

/**
 * Context of a dynamic named set: evaluated for each statement, seeing its slicer and sub-select.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapDynamicSetFormulaEvaluationContext extends OlapSetFormulaEvaluationContext {

    public OlapDynamicSetFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
        super(scontext, cube);
    }

    @Override
    public String getUsage() {
        return "dynamic set";
    }

    /**
     * Overridden to true so callers can tell this evaluation apart from other set formula
     * evaluations.
     */
    @Override
    public boolean isDynamicSetEvaluation() {
        return true;
    }
}
