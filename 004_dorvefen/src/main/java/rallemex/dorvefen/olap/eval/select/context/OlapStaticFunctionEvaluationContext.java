/*
 * Evaluation context for static functions defined in a schema, bound to a cube the caller supplies
 * and always created outside a subquery (false is passed to the base). It reports static
 * evaluation with STATIC tuple visibility and forbids visual totals. Unlike the slicer and static
 * category member contexts, it does not override assertDynamicCategoryUsage, so that check keeps
 * the inherited behaviour.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFStaticFunctionEvalContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapStaticFunctionEvaluationContext extends OlapEvaluationContext {
  private static final Set<Class<? extends OlapFunction>> FORBIDDEN_FUNCTIONS
          = new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));
  private final OlapCube cube;

  public OlapStaticFunctionEvaluationContext(OlapMdxStatementExecutionContext scontext, OlapCube cube) {
    super(scontext, false);
    this.cube = cube;
  }

  @Override
  public String getUsage() {
    return "(schema) static function";
  }

  @Override
  protected Set<Class<? extends OlapFunction>> getForbiddenFunctions() {
    return FORBIDDEN_FUNCTIONS;
  }

  @Override
  public OlapCube getCube() {
    return cube;
  }

  /**
   * Narrows the return type to GFStaticFunctionEvalContext, so callers holding this class get the
   * specific type without a cast; a new instance is built on each call.
   */
  @Override
  public GFStaticFunctionEvalContext createGFContext() {
    return new GFStaticFunctionEvalContext(this);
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
