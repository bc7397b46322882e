package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.util.List;

/**
 * LastLevel(<Dimension or Hierarchy>): Returns the deepest level of the hierarchy that is accepted
 * by the member filter of the current context.
 */
public class OlapLastLevelFunction extends OlapMdxNavigationFunction {
    /** Canonical name of this function */
    public static final String NAME = "LastLevel";

    /**
     * One argument only: the dimension or hierarchy; every position keeps the default argument
     * type.
     */
    public static final OlapFunctionArgs ARGS =
        new OlapFunctionArgs(1) {
            @Override
            public OlapFunctionArgumentType getType(int pos) {
                switch (pos) {
                    default:
                        return super.getType(pos);
                }
            }
        }
    ;

    public OlapLastLevelFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapHierarchy hierarchy;

        //arg[0] hierarchy
        hierarchy = args.toHierarchy(context, 0, true);

        if (hierarchy == null) {
            // null dim or hie -> null level
            return asNull();
        }

        // Walk the levels from the last one up to the first accepted one

        final List<OlapLevel> levels = hierarchy.getLevels();
        final OlapMemberFilter memberFilter = args.getMemberFilter(context);

        // Levels are scanned from the deepest one upward, so the first accepted level is the
        // deepest visible one; an empty level list skips the loop and yields null.
        for (int ii = levels.size() - 1; ii >= 0; --ii) {
            final OlapLevel level = levels.get(ii);

            // A null filter means no restriction, so the last level of the hierarchy is returned
            // as is.
            if (memberFilter == null
                || memberFilter.isAccepting(level)) {
                return level;
            }
        }

        // Reached only when every level is rejected by the filter or the hierarchy has no levels.
        return asNull();
    }
}
// End OlapLastLevelFunction.java
