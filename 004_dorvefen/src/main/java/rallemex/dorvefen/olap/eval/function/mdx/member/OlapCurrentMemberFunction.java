package rallemex.dorvefen.olap.eval.function.mdx.member;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;

/**
 * hierarchy.CurrentMember: the member of the hierarchy in the tuple being evaluated (e.g. the cell
 * of a calculated member), else its default member.
 */
public class OlapCurrentMemberFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "CurrentMember";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapCurrentMemberFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapHierarchy hierarchy = args.toHierarchy(context, 0, false);
        // A hierarchy with no current member gives MDX null rather than Java null.
        return asNullable(args.getNullableCurrentMember(context, hierarchy));
    }
}
