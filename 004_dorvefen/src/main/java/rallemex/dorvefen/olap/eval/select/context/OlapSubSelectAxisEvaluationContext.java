/*
 * Evaluation context for an axis of a sub-select, built on the axis context with a slicer that is
 * either given explicitly or taken from the statement. The resolved slicer supplies the filter
 * returned by both slicer filter getters and is passed to the GF context. Axis filtering from the
 * slicer is switched off by returning null. Unlike the static contexts, it reports isStatic false
 * and DYNAMIC_SLICER visibility, yet it still rejects dynamic category references.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFSubSelectAxisEvalContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.eval.select.OlapAxisInstr;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapSubSelectAxisEvaluationContext extends OlapAxisEvaluationContext {
  /**
   * Null only when neither the constructor argument nor the statement context supplied a slicer.
   */
  @Nullable
  private final OlapResSlicer slicer;
  /**
   * Null whenever slicer is null; otherwise the slicer's dimension filter, fixed once at
   * construction.
   */
  private final OlapSlicerFilter slicerDimensionFilter;

  public OlapSubSelectAxisEvaluationContext(
          OlapMdxStatementExecutionContext scontext, @Nullable OlapResSlicer slicer, OlapAxisInstr axisInstr) {
    super(scontext, axisInstr, true);
    // An explicit slicer wins; when it is null, the statement's slicer is taken, and that may
    // itself be null.
    this.slicer = slicer != null ? slicer : scontext.getSlicer();
    // The filter comes from the resolved slicer, including the statement slicer used as fallback.
    this.slicerDimensionFilter = this.slicer == null ? null : this.slicer.getSlicerDimensionFilter();
  }

  @Override
  public String getUsage() {
    return "sub-select";
  }

  @Override @Nullable
  public OlapResSlicer getSlicer() {
    return slicer;
  }

  @Override @Nullable
  public OlapSlicerFilter getSlicerTupleFilter() {
    return slicerDimensionFilter;
  }

  @Override @Nullable
  public OlapSlicerFilter getSlicerTupleFilterForSetFiltering() {
    // Returns the same filter as getSlicerTupleFilter, so set filtering and tuple filtering see
    // the same slicer restriction.
    return slicerDimensionFilter;
  }

  @Override @Nullable
  public OlapTupleFilter createDimensionFilterForAxisFiltering() {
    // Always null here, whereas the top-level axis context derives an axis filter from the slicer
    // filter.
    return null;
  }

  @Override
  public void assertDynamicCategoryUsage(OlapEntityIdentifier id, OlapNonScalarEntity entity) {
    throw new OlapEvaluationException(this, OlapErrorCode.DYNAMIC_CATEGORY_USAGE, id.asString(), getUsage());
  }

  @Override
  public GFContext createGFContext() {
    // Passes the resolved slicer, possibly null, to the GF context together with this context.
    return new GFSubSelectAxisEvalContext(this, slicer);
  }

  @Override
  public boolean isStatic() {
    return false;
  }

  @Override
  public GFEvalTupleVisibility getEvalTupleVisibility() {
    return GFEvalTupleVisibility.DYNAMIC_SLICER;
  }

  @Override
  protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
    // The fork gets the resolved slicer field, not the constructor argument; the forked context
    // therefore derives its filter from that slicer, the same way as this one.
    return new OlapSubSelectAxisEvaluationContext(statementExecutionContext, slicer, axisInstr);
  }
}
