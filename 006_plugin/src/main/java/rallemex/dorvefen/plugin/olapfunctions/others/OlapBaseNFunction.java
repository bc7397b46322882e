package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;

/**
 * Base of the numeric "N" functions (MinusN, PercN...) whose empty arguments count as 0; each one
 * is evaluated by the prepared instruction it builds in doPrepareFunctionCall.
 */
public abstract class OlapBaseNFunction extends OlapScalarEntityFunction {

  protected OlapBaseNFunction(String name, OlapFunctionArgs args) {
    super(name, args);
  }
}
