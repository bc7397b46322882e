package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

/**
 * level.Members, hierarchy.Members, dimension.Members: the regular members (no calculated member,
 * see AllMembers) of the level or of every level of the hierarchy, in hierarchy order.
 */
public class OlapMembersFunction extends OlapMdxNavigationFunction {
  public static final String NAME = "Members";

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

  public OlapMembersFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "level|hierarchy|dimension");
    if (arg0 instanceof OlapLevel level) {
      // The member filter applies in all three forms.
      return level.getMembers(args.getMemberFilter(context));
    }
    if (arg0 instanceof OlapHierarchy hierarchy) {
      return hierarchy.getMembers(args.getMemberFilter(context));
    }
    if (arg0 instanceof OlapDimension dimension) {
      // A dimension goes through toOnlyHierarchy and is then listed like a hierarchy.
      return args.toOnlyHierarchy(context, 0, dimension).getMembers(args.getMemberFilter(context));
    }
    // Any other entity type is reported as a type mismatch.
    return args.onFunctionArgTypeMismatchError(context, 0, "level|hierarchy|dimension", arg0.getFriendlyTypeName());
  }
}
