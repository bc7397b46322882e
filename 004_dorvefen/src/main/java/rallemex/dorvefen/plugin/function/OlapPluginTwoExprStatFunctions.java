package rallemex.dorvefen.plugin.function;

/**
 * A user statistical function of two numeric expressions over a set (e.g. Func(set, expr1, expr2)):
 * a new calculator is created for each evaluation.
 */
public interface OlapPluginTwoExprStatFunctions extends OlapSetCalculatorTwoExpression {

    /**
     * Each evaluation accumulates in its own instance, so the pairs of two evaluations do not mix.
     */
    OlapPluginTwoExprStatFunctions newInstance();
}
