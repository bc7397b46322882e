/*
 * Evaluation context for tuples of an update-cube statement, static with STATIC visibility and
 * always created outside a subquery. It takes its cube from the update-cube statement context as
 * is. It supplies the visual totals function through getSubQueryForbiddenFunctions rather than
 * getForbiddenFunctions.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapVisualTotalsFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapUpdateCubeTupleEvaluationContext extends OlapEvaluationContext {
  /**
   * A single static set shared by every instance and returned unchanged, so modifying it would
   * affect all update-cube tuple contexts.
   */
  private static final Set<Class<? extends OlapFunction>> SUB_QUERY_FORBIDDEN_FUNCTIONS
          = new HashSet<>(Arrays.asList(OlapVisualTotalsFunction.class));

  private final OlapCube cube;

  public OlapUpdateCubeTupleEvaluationContext(OlapUpdateCubeStatementExecutionContext scontext) {
    super(scontext, false);
    // Stores whatever the statement's getCube returns, with no getUnderlying call.
    this.cube = scontext.getCube();
  }

  @Override
  public String getUsage() {
    return "update cube";
  }

  @Override
  protected Set<Class<? extends OlapFunction>> getSubQueryForbiddenFunctions() {
    return SUB_QUERY_FORBIDDEN_FUNCTIONS;
  }

  @Override
  public OlapCube getCube() {
    return cube;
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
