/*
 * Sets up evaluation of a static category member formula against a cube given by the caller rather
 * than taken from the statement context. Like the other static contexts, it reports isStatic true
 * and STATIC tuple visibility and forbids the visual totals function. It turns any dynamic
 * category reference into an OlapEvaluationException labelled "static category member". Each
 * createGFContext call wraps this context in a new GFStaticCategoryMemberEvalContext.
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
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFStaticCategoryMemberEvalContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapStaticCategoryMemberFormulaEvaluationContext extends OlapCategoryMemberFormulaEvaluationContext {
  /**
   * A static set shared by all instances and handed out unchanged by getForbiddenFunctions, so any
   * change to it reaches every context of this class.
   */
  private static final Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS
          = new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));
  private final OlapCube cube;

  public OlapStaticCategoryMemberFormulaEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
    super(scontext);
    // The cube is stored exactly as passed, with no getUnderlying call, unlike the slicer context,
    // which unwraps the statement's cube.
    this.cube = cube;
  }

  @Override
  public String getUsage() {
    return "static category member";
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
    // Throws on every call; the error holds id.asString() and the usage label, so no dynamic
    // category can be used in a static member formula.
    throw new OlapEvaluationException(this, OlapErrorCode.DYNAMIC_CATEGORY_USAGE, id.asString(), getUsage());
  }

  @Override
  public GFContext createGFContext() {
    return new GFStaticCategoryMemberEvalContext(this);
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
