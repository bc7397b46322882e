package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

/**
 * member.Children: the (visible) children of the member, an empty set for a null member or a leaf.
 */
public class OlapChildrenFunction extends OlapMdxNavigationFunction {
  public static final String NAME = "Children";

  /**
   * The only argument is the member whose children are listed.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

  public OlapChildrenFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapMember member = args.toMember(context, 0, true);
    // A null member gives the empty set rather than an error.
    if (member == null) {
      return OlapSetFactory.empty();
    }
    // The member filter decides which children are visible, so a member with only filtered-out
    // children also gives an empty set.
    return OlapSetFactory.instance(member.getChildren(args.getMemberFilter(context)));
  }
}
