/*
 * Registers MinusN with two or three value arguments and does no evaluation itself. When a call is
 * prepared, it hands the call instruction, the raw and prepared arguments, and itself to a
 * dedicated prepared instruction, which carries out the computation.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.eval.execinstr.OlapMinusNFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

public class OlapMinusNFunction extends OlapBaseNFunction {

  public static final String NAME = "MinusN";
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

  public OlapMinusNFunction() {
    super(NAME, ARGS);
  }

  /**
   * Builds a new prepared instruction for each prepared call and passes both argument arrays
   * through unchanged.
   */
  @Override
  protected OlapPreparedInstr doPrepareFunctionCall
      (IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
    return new OlapMinusNFunctionCallPreparedInstr(callInstr, args, this, pArgs);
  }

}
