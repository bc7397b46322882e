/*
 * Base for period-to-date functions whose level type is fixed by each subclass through
 * getLevelType. It finds the cube's default time hierarchy, then the level of that type that the
 * hierarchy permissions allow. It takes the member from argument 0 or, when absent, the
 * hierarchy's current member, and returns that member's periodsToDate over the level. A missing
 * hierarchy, level or current member is each reported with its own error code.
 */
package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxTimeNavigationFunction;

public abstract class OlapBaseTimePeriodsToDateFunction extends OlapMdxTimeNavigationFunction {

  /**
   * The argument list allows zero or one argument, the optional member.
   */
  public final static OlapFunctionArgs ARGS = new OlapFunctionArgs(0, 1) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapBaseTimePeriodsToDateFunction(String name, OlapFunctionArgs arguments) {
    super(name, arguments);
  }

  protected abstract OlapLevelType getLevelType();

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    final OlapHierarchy timeHierarchy = args.getDefaultTimeHierarchy(context);
    if (timeHierarchy == null) {
      return (OlapNonScalarEntity) args.onFunctionError(context, OlapErrorCode.TIME_MISSING_DEFAULT_HIERARCHY,
          args.getUnderlyingCubeName(context));
    }

    // The level lookup below uses permissions obtained without perspective.
    final IOlapHierarchyPermission permissions = args.getHierarchyPermissionsWithoutPerspective(context, timeHierarchy);

    // Search appropriate level
    final OlapLevelType levelType = getLevelType();
    final OlapLevel level = timeHierarchy.getLevel(permissions, levelType);
    // No level of the requested type is visible under these permissions, so the error names the
    // level type, hierarchy and cube.
    if (level == null) {
      return (OlapNonScalarEntity) args.onFunctionError(context, OlapErrorCode.TIME_MISSING_LEVEL,
          levelType.getName(),
          timeHierarchy.getUniqueName(args.getNameContext(context)),
          args.getUnderlyingCubeName(context));
    }

    final OlapMember member;
    // Without an argument, the current member of the time hierarchy is used, and its absence is an
    // error rather than an empty result.
    if (args.isMissingArg(0)) {
      member = args.getNullableCurrentMember(context, timeHierarchy);
      if (member == null) {
        return (OlapNonScalarEntity) args.onFunctionError(context, OlapErrorCode.TIME_MISSING_CURRENT_MEMBER,
            timeHierarchy.getUniqueName(args.getNameContext(context)),
            args.getUnderlyingCubeName(context));
      }
    }
    else {
      final OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");
      // An explicit MDX null member gives an empty set instead of an error.
      if (arg0.isMdxNull()) {
        return OlapSetFactory.empty();
      }

      member = args.toMember(context, 0);
    }

    // The member must belong to the level's hierarchy before periodsToDate is asked for that
    // level.
    assertSameHierarchy(args.getErrorContext(context), level, member);
    return member.periodsToDate(args.getMemberFilter(context), level);
  }

}
