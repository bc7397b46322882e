package rallemex.dorvefen.olap.eval.function.mdx.member;

import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

/**
 * Function moving from members to other members of their hierarchy (children, lookups, ...).
 */
public abstract class OlapMdxNavigationFunction extends OlapNonScalarEntityFunction {
    /**
     * This adds nothing to the base class; it is the common type of the navigation functions.
     */
    protected OlapMdxNavigationFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }
}
