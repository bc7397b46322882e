/*
 * Sets up expression evaluation for the slicer of a select statement as a static evaluation. The
 * context is bound to the underlying cube of the statement's cube. Any dynamic category reference
 * is rejected by throwing with the usage label "slicer". Each createGFContext call builds a fresh
 * slicer GF context around this object. isStatic and getEvalTupleVisibility both report static
 * evaluation, so they should be changed together.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFSlicerEvalContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapSlicerEvaluationContext extends OlapEvaluationContext {
  /**
   * One static set is shared by every instance and returned as is by getForbiddenFunctions, so
   * changing its contents would affect all slicer contexts at once.
   */
  private static final Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS
          = new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));
  private final OlapCube cube;

  public OlapSlicerEvaluationContext(OlapSelectStatementExecutionContext scontext, boolean isInSubQuery) {
    super(scontext, isInSubQuery);
    // Unwraps the statement's cube with getUnderlying, so getCube returns the underlying cube
    // rather than the one the statement context holds.
    this.cube = scontext.getCube().getUnderlying();
  }

  @Override
  public String getUsage() {
    return "slicer";
  }

  @Override
  protected Set<Class<? extends OlapFunction>> getForbiddenFunctions() {
    return FORBIDDEN_FUNCTIONS;
  }

  @Override
  public OlapCube getCube() {
    return cube;
  }

  @Override
  public void assertDynamicCategoryUsage(OlapEntityIdentifier id, OlapNonScalarEntity entity) {
    // Throws on every call whatever the entity; the error carries the identifier text and the
    // label "slicer".
    throw new OlapEvaluationException(this, OlapErrorCode.DYNAMIC_CATEGORY_USAGE, id.asString(), getUsage());
  }

  @Override
  public GFContext createGFContext() {
    return new GFSlicerEvalContext(this);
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
