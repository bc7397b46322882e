/*
 * Evaluates to the shared neutral tuple set. It takes no arguments and reads nothing from the
 * context or the arguments.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapNeutralTupleSet;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

/**
 * Returns the neutral tuple set.
 */
public class OlapNeutralElementFunction extends OlapNonScalarEntityFunction {

  public static final String NAME = "NeutralElement";
  /**
   * Exactly zero arguments.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0);

  public OlapNeutralElementFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // The same singleton instance comes back on every evaluation, so no new set is built.
    return OlapNeutralTupleSet.INSTANCE;
  }

}
