package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.cube.OlapCube;

/**
 * Context of the creation of a calculated member (validation of its properties): static.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapCreateCalcMemberEvaluationContext extends OlapEvaluationContext {
    /**
     * The cube is given explicitly rather than taken from the statement.
     */
    private final OlapCube cube;

    public OlapCreateCalcMemberEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
        super(scontext, false);
        this.cube = cube;
    }

    @Override
    public String getUsage() {
        return "create calculated member";
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    /**
     * Static, so getSlicer, getSlicerTupleFilter and getFactsSubCubes return null. Validation
     * therefore never depends on a statement's slicer or sub-select.
     */
    @Override
    public boolean isStatic() {
        return true;
    }

    @Override
    public GFEvalTupleVisibility getEvalTupleVisibility() {
        return GFEvalTupleVisibility.STATIC;
    }
}
