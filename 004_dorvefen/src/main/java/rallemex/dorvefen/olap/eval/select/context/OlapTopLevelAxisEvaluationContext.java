/*
 * Evaluation context for an axis of the outermost select. It takes the slicer filter known to the
 * axis context and narrows it into an axis filter for this axis instruction. It reads the
 * dimensionality check flag from the request properties. Forking for parallel lambda processing
 * creates a new context over the same statement context and axis instruction.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFTopLevelAxisEvalContext;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.eval.select.OlapAxisInstr;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapTopLevelAxisEvaluationContext extends OlapAxisEvaluationContext {
  public OlapTopLevelAxisEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapAxisInstr axisInstr) {
    super(scontext, axisInstr, false);
  }

  @Override
  protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
    return new OlapTopLevelAxisEvaluationContext(statementExecutionContext, axisInstr);
  }

  @Override
  public boolean isDimensionalityCheck() {
    // Read on every call, so the result follows the current request properties rather than a value
    // cached at construction.
    OlapProperties props = getRequestProperties();
    return props.isDimensionalityCheck();
  }

  @Override @Nullable
  public OlapTupleFilter createDimensionFilterForAxisFiltering() {
    OlapSlicerFilter slicerFilter = getSlicerTupleFilter();
    // With no slicer filter, the axis stays unfiltered (null); otherwise asAxisFilter restricts
    // the slicer filter to this axis instruction.
    return slicerFilter == null ? null : slicerFilter.asAxisFilter(axisInstr);
  }

  @Override
  public GFContext createGFContext() {
    return new GFTopLevelAxisEvalContext(this);
  }
}
