package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

/**
 * VisualTotals(set [, pattern]): the tuples of the set, their totals being those of the visible
 * descendants in the set. Only meaningful on an axis of a SELECT, hence forbidden in the other
 * evaluation contexts (slicer, static functions...).
 */
public class OlapVisualTotalsFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "VisualTotals";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2);

    public OlapVisualTotalsFunction() {
        super(NAME, ARGS);
    }

    /**
     * The set itself: the totals are adjusted when the cells of the axis are evaluated.
     */
    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        if (!args.isMissingArg(1)) {
            args.toValue(context, 1, "string");
        }
        return args.toSet(context, 0);
    }
}
