package rallemex.dorvefen.olap.eval.function.mdx.member;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;

/**
 * member.Parent: the parent of the member, MDX null for a root member or a null member.
 */
public class OlapParentFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "Parent";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapParentFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapMember member = args.toMember(context, 0, true);
        // Both a null member and a root member, which has no parent, give MDX null and never Java
        // null.
        return asNullable(member != null ? member.getParent() : null);
    }
}
