package rallemex.dorvefen.olap.eval.function.mdx.member;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;

/**
 * hierarchy.DefaultMember and hierarchy.DefaultMember(): the default member of the hierarchy (the
 * defined one, else the all member, else its first root member) as the caller may see it.
 */
public class OlapDefaultMemberFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "DefaultMember";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapDefaultMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapHierarchy hierarchy = args.toHierarchy(context, 0, false);
        // The evaluation's member filter is passed so the default member is one the caller may
        // see. When there is none, the result is MDX null.
        return asNullable(hierarchy.getNullableDefaultMember(args.getMemberFilter(context)));
    }
}
