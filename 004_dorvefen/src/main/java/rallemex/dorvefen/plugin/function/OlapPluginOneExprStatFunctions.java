package rallemex.dorvefen.plugin.function;

/**
 * A user statistical function of one numeric expression over a set (e.g. Func(set, expr)): a new
 * calculator is created for each evaluation.
 */
public interface OlapPluginOneExprStatFunctions extends OlapSetCalculatorOneExpression {

    /**
     * Each evaluation accumulates in its own instance, so the values of two evaluations do not
     * mix.
     */
    OlapPluginOneExprStatFunctions newInstance();
}
