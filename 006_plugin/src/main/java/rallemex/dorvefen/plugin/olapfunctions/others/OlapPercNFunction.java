/*
 * Registers PercN with two or three value arguments and does no evaluation itself. When a call is
 * prepared, it hands the call instruction, the raw and prepared arguments, and itself to a
 * dedicated prepared instruction, which performs the computation at run time.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapPercNFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

public class OlapPercNFunction extends OlapBaseNFunction {

  public static final String NAME = "PercN";
  /**
   * Two or three arguments, and every position is typed as a plain value.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {

    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        default:
          return OlapFunctionArgumentType.VALUE;
      }
    }

  };
  private static final OlapNumericEntity ONE = new OlapNumericEntity(-1.0d, true);

  public OlapPercNFunction() {
    super(NAME, ARGS);
  }

  /**
   * Builds a new prepared instruction for each prepared call, passing the raw and prepared
   * argument arrays through unchanged.
   */
  @Override
  protected OlapPreparedInstr doPrepareFunctionCall
      (IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
    return new OlapPercNFunctionCallPreparedInstr(callInstr, args, this, pArgs);
  }

}
