/*
 * Builds each kind of OLAP member through static methods, choosing the concrete class from the
 * level, its hierarchy and how the member was declared. Builder calls go through createMember,
 * which sends last-level members of non-parent-child base hierarchies to terminal members and all
 * others to createRegularMember. There, members with no level or in a base hierarchy become plain
 * regular members, and the rest become hollow or no-base variants; all members follow the same
 * base versus non-base split. Calculated members are first checked against their cell properties,
 * then built as select-level or schema-level members.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureIndex;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapCreateCalcMemberEvaluationContext;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveNames;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no state, and every method is static, so the factory is used without an instance.
 */
public abstract class OlapMemberFactory {
  /**
   * Picks the terminal class only when all four conditions below hold. For example, a base member
   * on the last level of a parent-child hierarchy still goes to createRegularMember.
   */
  public static OlapMember createMember(OlapBuilderContext                context,
                                        boolean                           isBase,
                                        @Nullable OlapLevel               level,
                                        OlapMember                        memberParent,
                                        String                            memberName,
                                        OlapMemberKey                     key,
                                        OlapMemberPropertiesValues        propertiesValues) {
    // The null check on level comes before isLast, so a level-less base member safely falls
    // through to the regular branch.
    if (isBase && level != null && level.isLast() && !level.getHierarchy().isParentChild()) {
      return OlapMemberFactory.createOlapTerminalMember(context,
                                                        level,
                                                        memberParent,
                                                        memberName,
                                                        key,
                                                        propertiesValues);
    }
    else {
      // A null level also lands here, and createRegularMember then builds a plain
      // OlapRegularMember for it.
      return OlapMemberFactory.createRegularMember(context,
                                                   level,
                                                   memberParent,
                                                   memberName,
                                                   key,
                                                   propertiesValues);
    }
  }

  /**
   * Chooses among three classes. A member with no level, or one whose hierarchy is base, gets
   * OlapRegularMember; any other member gets the hollow or the no-base variant, depending on its
   * level.
   */
  public static OlapRegularMember createRegularMember(OlapBuilderContext                context,
                                                      OlapLevel                         level,
                                                      OlapMember                        memberParent,
                                                      String                            memberName,
                                                      OlapMemberKey                     key,
                                                      OlapMemberPropertiesValues        memberProperties) {
    // The null test comes first so that getHierarchy is never called on a missing level.
    if (level == null || level.getHierarchy().isBase()) {
      return new OlapRegularMember(context, level, memberParent, memberName, key, memberProperties);
    }
    else {
      // The choice for non-base hierarchies depends only on whether the level reports itself as
      // hollow.
      if (level.isHollow()) {
        return new OlapHollowRegularMember(context, level, memberParent, memberName, key, memberProperties);
      }
      else {
        return new OlapNoBaseRegularMember(context, level, memberParent, memberName, key, memberProperties);
      }
    }
  }

  /**
   * Convenience overload that passes a null key; the full overload then decides how the missing
   * key is handled.
   */
  public static OlapMember createOlapAllMember(OlapBuilderContext                context,
                                               OlapLevel                         level,
                                               String                            memberName) {
    return OlapMemberFactory.createOlapAllMember(context, level, memberName, null);
  }

  /**
   * Convenience overload that adds null property values and forwards to the full overload.
   */
  public static OlapMember createOlapAllMember(OlapBuilderContext                context,
                                               OlapLevel                         level,
                                               String                            memberName,
                                               @Nullable OlapMemberKey           key) {
    return OlapMemberFactory.createOlapAllMember(context, level, memberName, key, null);
  }

  /**
   * Uses the same base versus non-base split as createRegularMember. The no-base all member fills
   * in a default name when the name is null or empty, and a no-value key when the key is null.
   */
  public static OlapMember createOlapAllMember(OlapBuilderContext                context,
                                               OlapLevel                         level,
                                               String                            memberName,
                                               @Nullable OlapMemberKey           key,
                                               @Nullable OlapMemberPropertiesValues  propertiesValues) {
    if (level == null || level.getHierarchy().isBase()) {
      return new OlapAllMember(context, level, memberName, key, propertiesValues);
    }
    else {
      return new OlapNoBaseRegularAllMember(context, level, memberName, key, propertiesValues);
    }
  }

  /**
   * Builds a calculated member anchored on a level. The anchor's dimension decides which
   * cell-property rules apply.
   */
  public static OlapCalculatedMember createOlapCalculatedMember(OlapCreateCalcMemberEvaluationContext context,
                                                                boolean                     definedAtSelectStatementLevel,
                                                                long                        declarationOrder,
                                                                String                      name,
                                                                OlapLevel                   anchor,
                                                                OlapInstrLocationRange      idRange,
                                                                OlapInstr                   formula,
                                                                OlapCellProperties          cellProperties,
                                                                @Nullable String            definedUniqueName) {
    // Validation runs before construction, so a bad associated measure group or display folder
    // throws OlapEvaluationException and no member is created.
    validateCellProperties(context, idRange, name, isMeasures(anchor), cellProperties);

    // Only select-level members keep declarationOrder; the schema-level constructor never receives
    // it.
    if (definedAtSelectStatementLevel) {
      return new OlapSelectCalculatedMember(declarationOrder, name, anchor, idRange, formula, cellProperties, definedUniqueName);
    }
    return new OlapSchemaCalculatedMember (               name, anchor, idRange, formula, cellProperties, definedUniqueName);
  }

  /**
   * Same flow as the level-anchored overload, but the anchor is a member and its dimension drives
   * validation.
   */
  public static OlapCalculatedMember createOlapCalculatedMember(OlapCreateCalcMemberEvaluationContext context,
                                                                boolean                     definedAtSelectStatementLevel,
                                                                long                        declarationOrder,
                                                                String                      name,
                                                                OlapMember                  anchor,
                                                                OlapInstrLocationRange      idRange,
                                                                OlapInstr                   formula,
                                                                OlapCellProperties          cellProperties,
                                                                @Nullable String            definedUniqueName) {
    // Validation again comes first, so a failing check leaves no partly built member behind.
    validateCellProperties(context, idRange, name, isMeasures(anchor), cellProperties);

    if (definedAtSelectStatementLevel) {
      return new OlapSelectCalculatedMember(declarationOrder, name, anchor, idRange, formula, cellProperties, definedUniqueName);
    }
    return new OlapSchemaCalculatedMember (               name, anchor, idRange, formula, cellProperties, definedUniqueName);
  }

  /**
   * Builds a measure member with no validation; the constructor's final argument is always passed
   * as null.
   */
  public static OlapMeasureMember createOlapMeasureMember(OlapLevel                   measureLevel,
                                                          S_MeasureIndex              measureIndex,
                                                          String                      name,
                                                          IOlapBuilderBaseFactsDef    baseFacts,
                                                          OlapBuilderInputType        type,
                                                          OlapAggregationType         aggregationType,
                                                          boolean                     isMeasureNullZero) {
    return new OlapMeasureMember(measureLevel,
                                 measureIndex,
                                 name,
                                 baseFacts,
                                 type,
                                 aggregationType,
                                 isMeasureNullZero,
                                 null);
  }

  /**
   * Wraps the given member in a filtered-out member and adds no further checks.
   */
  public static OlapFilteredOutMember createOlapFilteredOutMember(OlapMember underlying) {
    return new OlapFilteredOutMember(underlying);
  }

  /**
   * Builds the terminal member directly. createMember calls it only after its four conditions
   * hold, but other callers reach it without that check.
   */
  public static OlapTerminalMember createOlapTerminalMember(OlapBuilderContext                context,
                                                            OlapLevel                         level,
                                                            @Nullable OlapMember              memberParent,
                                                            String                            memberName,
                                                            OlapMemberKey                     key,
                                                            OlapMemberPropertiesValues        memberProperties) {
    return new OlapTerminalMember(context, level, memberParent, memberName, key, memberProperties);
  }

  /**
   * Sends calculated measures and calculated non-measure members to different rule sets, based on
   * whether the anchor's dimension is the measures dimension.
   */
  private static void validateCellProperties(OlapCreateCalcMemberEvaluationContext       context,
                                             OlapInstrLocationRange                      idRange,
                                             String                                      name,
                                             OlapDimension                               dimension,
                                             OlapCellProperties                          cellProperties) {
    // With no evaluation context, no cell property is checked at all.
    if (context == null) {
      return;
    }

    // measuresCube is set only for a measures dimension, so a null here selects the non-measure
    // rules below.
    OlapCube measuresCube = null;
    if (dimension.isMeasures()) {
      measuresCube = dimension.getCube();
    }

    if (measuresCube != null) {
      IOlapSchemaPermission schemaPermissions = context.getSchemaPermissions();

      // Measure groups are listed under the context's cube permissions, so a group those
      // permissions leave out is treated as unknown.
      IOlapCubePermission permissions = schemaPermissions.getCubePermissions(measuresCube);
      Set<String>         measureGroups = measuresCube.getMeasureGroupNames(permissions);
      validateCalcMeasureCellProperties(idRange, name, cellProperties, measureGroups);
    }
    else {
      validateCalcMemberCellProperties(idRange, name, cellProperties);
    }
  }

  /**
   * Cell properties that are null, or that have no associated measure group, pass. Otherwise the
   * group must appear among the visible names, compared through OlapCaseInsensitiveNames.
   */
  private static void validateCalcMeasureCellProperties(OlapInstrLocationRange idRange, String name, OlapCellProperties cellProperties, Set<String> measureGroups) {
    if (cellProperties == null) {
      return;
    }

    String amg = cellProperties.getAssociatedMeasureGroup();
    if (amg != null) {
      OlapCaseInsensitiveNames names = new OlapCaseInsensitiveNames(measureGroups);
      if (!names.contains(amg)) {
        throw new OlapEvaluationException(idRange, OlapErrorCode.CALC_MEASURE_UNKNOWN_ASSOCIATED_MEASURE_GROUP, name, amg);
      }
    }
  }

  /**
   * A calculated member outside the measures dimension may set neither an associated measure group
   * nor a display folder.
   */
  private static void validateCalcMemberCellProperties(OlapInstrLocationRange idRange, String name, OlapCellProperties cellProperties) {
    if (cellProperties == null) {
      return;
    }

    String amg = cellProperties.getAssociatedMeasureGroup();
    if (CdStringUtils.isNotEmpty(amg)) {
      throw new OlapEvaluationException(idRange, OlapErrorCode.CALC_MEMBER_ASSOCIATED_MEASURE_GROUP, name);
    }

    // The measure-group check runs first, so a member that sets both properties is reported with
    // the measure-group error.
    String df = cellProperties.getDisplayFolder();
    if (CdStringUtils.isNotEmpty(df)) {
      throw new OlapEvaluationException(idRange, OlapErrorCode.CALC_MEMBER_DISPLAY_FOLDER, name);
    }
  }

  /**
   * Returns the anchor's dimension, which validateCellProperties then tests with its own
   * isMeasures call.
   */
  private static OlapDimension isMeasures(OlapLevel anchor) {
    return anchor.getDimension();
  }

  private static OlapDimension isMeasures(OlapMember anchor) {
    return anchor.getDimension();
  }
}
