package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.select.OlapAxisInstr;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

/**
 * Context of the evaluation of the expression of an axis.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public abstract class OlapAxisEvaluationContext extends OlapEvaluationContext {
    protected final OlapAxisInstr axisInstr;

    protected OlapAxisEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapAxisInstr axisInstr, boolean isInSubQuery) {
        super(scontext, isInSubQuery);
        this.axisInstr = axisInstr;
    }

    @Override
    public String getUsage() {
        // Shown by function usage errors (see assertFunctionUsage), so the message names the axis,
        // e.g. "axis(COLUMNS)".
        return "axis(" + axisInstr.getName() + ")";
    }

    @Override
    public OlapCube getCube() {
        // The cube is the statement's own; the axis does not pick one.
        return statementExecutionContext.getCube();
    }

    public boolean isSubSelect() {
        return statementExecutionContext.isSubSelect();
    }

    /**
     * The filter applied to the tuples of the axis (e.g. from the slicer); null for none.
     */
    @Nullable
    public abstract OlapTupleFilter createDimensionFilterForAxisFiltering();

    /**
     * Only valid when the statement context is a cube select context; any other kind fails the
     * cast with ClassCastException.
     */
    public void addFilterByInfo(OlapTupleSet<? extends OlapTuple> set) {
        ((OlapMdxStatementWithCubeSelectExecutionContext) statementExecutionContext).addFilterByInfo(set);
    }
}
