/*
 * Models one OLAP dimension of a schema. It holds an ordered list of hierarchies, at most one of
 * them flagged as base, and passes most work on to them. Build code adds hierarchies with
 * addHierarchy, then validates them, adds an unknown member and calls onFinishBuild; each of these
 * steps loops over the hierarchy list. Turning the dimension into a set, tuple, member or value
 * only succeeds when the caller's permissions leave exactly one visible hierarchy. MDX identifier
 * lookup tries a leading hierarchy name before searching inside each hierarchy, and a schema merge
 * can repoint the schema reference and dimension index.
 */
package rallemex.dorvefen.olap.entity.dimension;

import rallemex.common.collection.CdAction;
import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorizationx.permissions.dimension.OlapRoleDimensionAllPermissions;
import rallemex.dorvefen.authorizationx.permissions.dimension.OlapRoleDimensionPermissions;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.type.MembersBehavior;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaDimensionIndex;
import rallemex.dorvefen.olap.schema.OlapSchemaReference;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.olap.schema.stats.OlapDimensionStats;
import rallemex.dorvefen.olap.schema.stats.OlapHierarchyStats;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Equality is object identity, so two dimensions with the same name are still distinct.
 * isMeasures, isTime and isDefaultTimeDimension all return false at this level.
 */
public class OlapDimension extends OlapNonScalarAbstractEntity implements OlapNameIdentifiableEntity
{
  public static final String FRIENDLY_NAME = "dimension";

  /**
   * Built in the constructor with this dimension passed in, and returned as the unfiltered
   * permission view by getAllPermissions.
   */
  private final OlapRoleDimensionAllPermissions allPermissions;

  /**
   * Wraps the schema in an object that resetForSchema can repoint during a merge, instead of
   * holding the schema directly.
   */
  private final @NotNull OlapSchemaReference schemaReference;
  private final @NotNull IOlapFactListFactory listFactory;
  private final @NotNull String name;
  /**
   * Null when no dimension definition was given, in which case isMembersAllMembers returns false.
   */
  private final @Nullable MembersBehavior membersBehavior;
  private final boolean isFactIndexing;
  private final boolean indexingByRange;
  /**
   * Position of this dimension in its schema; resetForSchema shifts it by an offset when schemas
   * are merged.
   */
  private final @NotNull OlapSchemaDimensionIndex dimensionalityIndex;
  /**
   * Kept in insertion order, and the order matters: name lookups return the first match, and
   * getDefaultTimeHierarchy takes the first authorized entry.
   */
  private final List<OlapHierarchy> hierarchies = new ArrayList<>();
  private final boolean alwaysVisibleReporting;
  /**
   * Null means no per-dimension choice was given; membersUpperLowerCaseStrategy() then falls back
   * to the schema's strategy.
   */
  private final MembersUpperLowerStrategyType membersUpperLowerCaseStrategy;
  /**
   * Set by addHierarchy the first time a hierarchy reports isBase; a second base hierarchy is
   * refused.
   */
  private @Nullable OlapHierarchy baseHierarchy;
  /**
   * Lazily cached bracketed name, used only when the naming context supplies no new unique name.
   */
  private String uniqueName;
  private @Nullable OlapMember unknownMember;
  /**
   * Starts true and can only be cleared by setCanNotDoHollow; nothing in this class sets it back.
   */
  private boolean canDoHollow = true;
  /**
   * Counts load rows through incrementOnNewLoadRowToBuild and is never reset in this class.
   */
  private int loadingRowCount = 0;

  /**
   * dimensionDef may be null: membersBehavior and the case strategy are then null, and
   * alwaysVisibleReporting is false.
   */
  public OlapDimension(@Nullable final IOlapBuilderDimensionDef dimensionDef, @NotNull final OlapSchema schema,
      @NotNull final IOlapFactListFactory listFactory, final int dimensionIndex, final boolean isFactIndexing,
      @NotNull final String name, final boolean indexingByRange)
  {
    super();

    this.allPermissions = new OlapRoleDimensionAllPermissions(this);

    this.schemaReference = new OlapSchemaReference(schema);
    this.listFactory = listFactory;
    this.name = name;
    this.membersBehavior = dimensionDef != null ? dimensionDef.getMembersBehavior() : null;
    this.isFactIndexing = isFactIndexing;
    this.indexingByRange = indexingByRange;
    this.alwaysVisibleReporting = dimensionDef != null && dimensionDef.getAlwaysVisibleReporting();
    this.membersUpperLowerCaseStrategy = dimensionDef != null ? dimensionDef.getMembersUpperLowerCaseStrategy()
        : null;
    // A dimension index of -1 aborts construction with a RuntimeException, so no dimension is ever
    // built with that index.
    if (dimensionIndex == -1)
    {
      throw new RuntimeException(
          "internal error: inconsistent index [" + dimensionIndex + "] for dimension [" + name + "]"); // $NON-NLS-1$
    }
    this.dimensionalityIndex = new OlapSchemaDimensionIndex(dimensionIndex);
  }

  @Override
  public OlapEntityVarType getVarType()
  {
    return OlapEntityVarType.DIMENSION;
  }

  /**
   * Repoints this dimension and every hierarchy at otherSchema; the dimension offset goes to the
   * dimension index and the hierarchy offset to each hierarchy.
   */
  public void resetForSchema(final OlapSchema otherSchema, final int nextDimensionIndexOffset,
      final int nextHierarchyIndexOffset)
  {
    schemaReference.resetForSchema(otherSchema);
    dimensionalityIndex.resetForSchema(otherSchema, nextDimensionIndexOffset);

    for (OlapHierarchy hierarchy : hierarchies)
    {
      hierarchy.resetForSchema(otherSchema, nextHierarchyIndexOffset);
    }
  }

  /**
   * Compares schemas by reference, so this passes only after resetForSchema has repointed the
   * dimension to mergedSchema. It then checks each hierarchy in turn.
   */
  public void validateForMergedSchema(@NotNull final OlapSchema mergedSchema, final OlapSchema otherSchema)
  {
    final OlapSchema dimensionSchema = getSchema();
    if (mergedSchema != dimensionSchema)
    {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR, mergedSchema.getName(),
          "invalid schema reference '" + dimensionSchema.getName() + "' in dimension '" + ONames.uname4Log(this) + "'"); //$NON-NLS-1$
    }

    for (OlapHierarchy hierarchy : hierarchies)
    {
      hierarchy.validateForMergedSchema(mergedSchema, otherSchema);
    }
  }

  /**
   * Reports errors to the manager instead of throwing, so a dimension with no hierarchy is
   * recorded and the loop simply has nothing to check.
   */
  public void validateConsistency(@NotNull final OlapBuilderErrorManager errorManager)
  {
    List<OlapHierarchy> myHierarchies = getHierarchies();
    if (myHierarchies.isEmpty())
    {
      errorManager.addError(OlapBuilderErrorCode.DIMENSION_NO_HIERARCHY, ONames.uname4Log(this));
    }
    for (OlapHierarchy hierarchy : myHierarchies)
    {
      hierarchy.validateConsistency(errorManager);
    }
  }

  @NotNull
  public IOlapFactListFactory getListFactory()
  {
    return listFactory;
  }

  /**
   * Returns null at this level; a dimension here is not tied to a cube.
   */
  public @Nullable OlapCube getCube()
  {
    return null;
  }

  @NotNull
  public OlapRoleDimensionPermissions getAllPermissions()
  {
    return allPermissions;
  }

  public @NotNull OlapSchema getSchema()
  {
    return schemaReference.getSchema();
  }

  /**
   * Name under the default naming context, which may differ from the raw name field.
   */
  public @NotNull String getNameX()
  {
    return getName(OlapNameContext.DEFAULT_VALUES);
  }

  @Override
  public @NotNull String getName(@NotNull final OlapNameContext nameContext)
  {
    return nameContext.getDimensionName(this, name);
  }

  /**
   * When the context supplies a new unique name, it is rebuilt from the context name on every call
   * and never cached. Otherwise the raw name is bracketed once and cached; a name such as Product
   * that escape leaves unchanged gives [Product].
   */
  @Override
  @NotNull
  public String getUniqueName(@NotNull final OlapNameContext nameContext)
  {
    if (nameContext.hasNewUniqueName(this))
    {
      return "[" + CdMdxUtils.escape(getName(nameContext)) + "]"; // $NON-NLS-1$
    }

    if (uniqueName == null)
    {
      uniqueName = createUniqueName();
    }

    return uniqueName;
  }

  /**
   * Uses the raw name field, not a context name, so the cached value does not depend on which
   * context first asked.
   */
  private String createUniqueName()
  {
    return "[" + CdMdxUtils.escape(name) + "]"; // $NON-NLS-1$ // $NON-NLS-2$
  }

  /**
   * Looks up a localized caption for the locale in the schema's localization. If it is empty, the
   * context-dependent name is used instead.
   */
  @Override
  @NotNull
  public String getCaption(@NotNull final Locale locale, @NotNull final OlapNameContext nameContext)
  {
    final OlapSchema schema = getSchema();
    OlapSchemaLocalization localization = schema.getLocalization();
    String caption = localization.getDimensionCaption(locale, this);

    if (CdStringUtils.isEmpty(caption))
    {
      caption = getName(nameContext);
    }

    return caption;
  }

  @Override
  public boolean isAllMember()
  {
    return false;
  }

  public boolean isIndexingByRange()
  {
    return indexingByRange;
  }

  /**
   * getBaseHierarchy already throws when no base is set; this also checks the isBase flag of the
   * hierarchy it returns.
   */
  @NotNull
  public OlapHierarchy getFactIndexingHierarchy()
  {
    OlapHierarchy hierarchy = getBaseHierarchy();
    if (!hierarchy.isBase())
    {
      throw new CdProgrammingException("Hierarchy '" + hierarchy + "' is not a base hierarchy");
    }

    return hierarchy;
  }

  /**
   * isMeasures returns false on this class, so here the call always throws.
   */
  @NotNull
  public OlapHierarchy getMeasureHierarchy()
  {
    if (isMeasures())
    {
      return getBaseHierarchy();
    }
    throw new CdProgrammingException("[Measures] only!");
  }

  /**
   * Throws instead of returning null; use getBaseHierarchyEx where a missing base hierarchy is a
   * normal case.
   */
  @NotNull
  public OlapHierarchy getBaseHierarchy()
  {
    OlapHierarchy myBaseHierarchy = baseHierarchy;
    if (myBaseHierarchy == null)
    {
      throw new CdProgrammingException(
          "No base hierarchy has been defined in the dimension [" + ONames.name4Log(this) + "].");
    }
    return myBaseHierarchy;
  }

  public @Nullable OlapHierarchy getBaseHierarchyEx()
  {
    return baseHierarchy;
  }

  /**
   * Unfiltered Hierarchy count.
   *
   * @return unfiltered Hierarchy count
   */
  public int getHierarchyCount()
  {
    return getHierarchies().size();
  }

  /**
   * Filtered Hierarchy count.
   *
   * @param permissions Permissions to apply.
   *
   * @return filtered Hierarchy count
   */
  public int getHierarchyCount(IOlapDimensionsPermission permissions)
  {
    return getHierarchies(permissions).size();
  }

  /**
   * Checks if the Dimension has only one authorized Hierarchy.
   *
   * @param permissions Permissions to apply.
   *
   * @return true if the Dimension has only one Hierarchy, false otherwise.
   */
  public boolean isSingleHierarchy(IOlapDimensionsPermission permissions)
  {
    return getHierarchyCount(permissions) == 1;
  }

  /**
   * When you are certain to have one Hierarchy, use this method. If in doubt, checks the Dimension multiplicity before
   * using this method.
   *
   * @param permissions Permissions to apply.
   *
   * @return the only Hierarchy of this Dimension instance.
   *
   * @throws CdDoNotCallMeProgrammingException if there is not one, and only one, Hierarchy.
   */
  @NotNull
  public OlapHierarchy getSingleHierarchy(IOlapDimensionsPermission permissions)
  {
    // Builds a fresh filtered list on each call. Zero or two-plus authorized hierarchies both
    // throw, so callers check isSingleHierarchy first.
    List<OlapHierarchy> authorized = getHierarchies(permissions);
    if (authorized.size() == 1)
    {
      return authorized.get(0);
    }
    throw new CdDoNotCallMeProgrammingException();
  }

  /**
   * Returns the first authorized Hierarchy of the default Time Dimension.
   *
   * @param permissions Permissions to apply.
   *
   * @return the default Time Hierarchy of this Dimension instance, null if no Hierarchy is authorized.
   *
   * @throws CdDoNotCallMeProgrammingException if this Dimension is not the default Time Dimension.
   */
  public @Nullable OlapHierarchy getDefaultTimeHierarchy(IOlapDimensionsPermission permissions)
  {
    // Only the default time dimension may call this, and isDefaultTimeDimension is false here, so
    // on this class the call always throws.
    if (!isDefaultTimeDimension())
    {
      throw new CdDoNotCallMeProgrammingException();
    }
    List<OlapHierarchy> authorized = getHierarchies(permissions);
    if (!authorized.isEmpty())
    {
      return authorized.get(0);
    }
    return null;
  }

  /**
   * Returns the live internal list, not a copy, and applies no permission filter.
   */
  public List<OlapHierarchy> getHierarchies()
  {
    return hierarchies;
  }

  public List<OlapHierarchy> getHierarchies(IOlapDimensionsPermission permissions)
  {
    // Resolves this dimension's own permission object from the multi-dimension permissions, then
    // filters with it.
    IOlapDimensionPermission dimensionPermissions = permissions.getDimensionPermissions(this);
    return getHierarchies(dimensionPermissions);
  }

  public List<OlapHierarchy> getHierarchies(IOlapDimensionPermission permissions)
  {
    // The permission object must belong to this dimension, compared by identity; a permission
    // object for another dimension is a programming error.
    if (!permissions.getDimension().equals(this))
    {
      throw new CdProgrammingException(
          "internal error : unexpected dimension [" + ONames.name4Log(permissions.getDimension()) + "] : " + ONames.name4Log(
              this));
    }

    // A new list each call, keeping the insertion order of the authorized hierarchies.
    List<OlapHierarchy> authorized = new ArrayList<>();
    for (OlapHierarchy hierarchy : getHierarchies())
    {
      if (permissions.isHierarchyAuthorized(hierarchy))
      {
        authorized.add(hierarchy);
      }
    }
    return authorized;
  }

  /**
   * The generic return type lets callers keep the concrete hierarchy subtype. A hierarchy whose
   * isBase is true becomes baseHierarchy, and a second base hierarchy throws.
   */
  public <T extends OlapHierarchy> T addHierarchy(final T hierarchy)
  {
    hierarchies.add(hierarchy);

    // Is it the base hierarchy?
    if (hierarchy.isBase())
    {
      final OlapHierarchy myBaseHierarchy = baseHierarchy;
      if (myBaseHierarchy != null)
      {
        throw new CdProgrammingException(
            "In dimension [" + ONames.name4Log(this) + "], cannot add the base hierarchy [" + ONames.name4Log(
                hierarchy) + "] because of an existing base hierarchy [" + ONames.name4Log(
                myBaseHierarchy) + "] - only one base hierarchy is authorized.");
      }

      baseHierarchy = hierarchy;
    }

    // Done.
    return hierarchy;
  }

  public boolean isMeasures()
  {
    return false;
  }

  public boolean isTime()
  {
    return false;
  }

  /**
   * Any RuntimeException from the single-hierarchy lookup or from the hierarchy's own toSet is
   * reported as one evaluation error carrying the dimension name.
   */
  @Override
  protected OlapTupleSet<?> toSet_(IOlapPrepareContext context)
  {
    try
    {
      return getSingleHierarchy(context.getDimensionsPermissions()).toSet(context);
    }
    catch (RuntimeException ignore)
    {
      throw new OlapEvaluationException(context, OlapErrorCode.TO_SET_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY,
          getName(context.getNameContext()));
    }
  }

  /**
   * Each is...Applicable check mirrors its conversion: true only when exactly one hierarchy is
   * authorized, which is the condition under which getSingleHierarchy does not throw.
   */
  @Override
  public boolean isToSetApplicable(IOlapPrepareContext context)
  {
    return isSingleHierarchy(context.getDimensionsPermissions());
  }

  @Override
  public OlapTuple toTuple(IOlapPrepareContext context)
  {
    // Unlike toSet_, the exception from getSingleHierarchy is not translated here, so callers rely
    // on isToTupleApplicable first.
    return getSingleHierarchy(context.getDimensionsPermissions()).toTuple(context);
  }

  @Override
  public boolean isToTupleApplicable(IOlapPrepareContext context)
  {
    return isSingleHierarchy(context.getDimensionsPermissions());
  }

  @Override
  @Nullable("possibly null when delegating the call to the (possibly empty 'coz of filtering) hierarchy default member")
  public OlapMember toNullableMember(IOlapPrepareContext context)
  {
    // May return null, since the single hierarchy's default member can be missing after filtering.
    return getSingleHierarchy(context.getDimensionsPermissions()).toNullableMember(context);
  }

  @Override
  public boolean isToMemberApplicable(IOlapPrepareContext context)
  {
    return isSingleHierarchy(context.getDimensionsPermissions());
  }

  @Override
  @NotNull
  public OlapScalarEntity toValue(GFContext context, GFTupleEvaluator evaluator)
  {
    return getSingleHierarchy(context.getDimensionsPermissions()).toValue(context, evaluator);
  }

  @Override
  public boolean isToValueApplicable(GFContext context, GFTupleEvaluator evaluator)
  {
    return isSingleHierarchy(context.getDimensionsPermissions());
  }

  /**
   * Matches by dimension identity, so a member or hierarchy scopes only the exact dimension
   * instance it belongs to.
   */
  @Override
  public boolean isScoping(final OlapMember member)
  {
    return member.getDimension().equals(this);
  }

  @Override
  public boolean isScoping(final OlapHierarchy hierarchy)
  {
    return hierarchy.getDimension().equals(this);
  }

  @Override
  public OlapEntityType getEntityType()
  {
    return OlapEntityType.DIMENSION;
  }

  /**
   * Extra hierarchies are searched first and are not filtered by permissions; the authorized
   * hierarchies are searched only if that finds nothing. When neither finds a match, the shared
   * null entity is returned instead of null.
   */
  @SuppressWarnings("null")
  public @NotNull OlapNonScalarEntity lookupEntityByMdxIdentifier(@NotNull final OlapNameContext nameContext,
      @NotNull final IOlapDimensionsPermission permissions, @Nullable final List<OlapHierarchy> extraHierarchies,
      @NotNull final OlapEntityIdentifier id)
  {
    // Checks the extra hierarchies first.
    OlapNonScalarEntity entity = null;
    if (extraHierarchies != null && !extraHierarchies.isEmpty())
    {
      entity = doLookupEntityByMdxIdentifier(nameContext, permissions, extraHierarchies, id);
    }

    // Checks the authorized Hierarchies.
    if (entity == null)
    {
      List<OlapHierarchy> myHierarchies = getHierarchies(permissions);
      entity = doLookupEntityByMdxIdentifier(nameContext, permissions, myHierarchies, id);
    }
    return entity != null ? entity : OlapNullEntity.INSTANCE;
  }

  /**
   * Returns null when nothing matched, so the caller can tell "no match" apart from a hierarchy's
   * own null-entity result.
   */
  @Nullable
  private static OlapNonScalarEntity doLookupEntityByMdxIdentifier(@NotNull final OlapNameContext nameContext,
      @NotNull IOlapDimensionsPermission permissions,
      @NotNull List<OlapHierarchy> hierarchies, @NotNull OlapEntityIdentifier id)
  {

    // Looks by Hierarchy name first
    OlapEntityIdentifierPart hierarchyId = id.getPart(0);
    // First pass: if the first identifier part names a hierarchy, the search commits to it. For
    // the two-part id [Calendar].[2020] with a hierarchy named Calendar, the one-part remainder
    // [2020] is resolved inside that hierarchy, and no other hierarchy is tried even if that
    // lookup returns an MDX null.
    int hierarchiesSize = hierarchies.size();
    for (int idx = 0; idx < hierarchiesSize; idx++)
    {
      OlapHierarchy hierarchy = hierarchies.get(idx);
      if (hierarchyId.isIdentifying(nameContext, hierarchy))
      {
        // A one-part id that names a hierarchy resolves to the hierarchy itself.
        if (id.getPartCount() == 1)
        {
          return hierarchy;
        }
        OlapEntityIdentifier next = id.subIdentifier(1);
        return hierarchy.lookupEntityByMdxIdentifier(nameContext, permissions, next);
      }
    }
    // Otherwise, looks up the whole identifier in each Hierarchy
    for (int idx = 0; idx < hierarchiesSize; idx++)
    {
      OlapHierarchy hierarchy = hierarchies.get(idx);
      OlapNonScalarEntity entity = hierarchy.lookupEntityByMdxIdentifier(nameContext, permissions, id);
      if (!entity.isMdxNull())
      {
        return entity;
      }
    }

    return null;
  }

  public boolean isDefaultTimeDimension()
  {
    return false;
  }

  /**
   * Case-insensitive match on the context name over all hierarchies, ignoring permissions; the
   * first match in list order is returned, or null.
   */
  @Nullable
  public OlapHierarchy lookupHierarchyByName(@NotNull final OlapNameContext nameContext, @NotNull final String name)
  {
    int size = hierarchies.size();
    for (int ii = 0; ii < size; ii++)
    {
      OlapHierarchy hierarchy = hierarchies.get(ii);
      if (OlapCaseInsensitiveName.equals(hierarchy.getName(nameContext), name))
      {
        return hierarchy;
      }
    }
    return null;
  }

  /**
   * Same matching rule, limited to the hierarchies that the permissions authorize.
   */
  @Nullable
  public OlapHierarchy lookupHierarchyByName(@NotNull final OlapNameContext nameContext,
      @NotNull IOlapDimensionsPermission permissions, @NotNull final String name)
  {
    for (OlapHierarchy hierarchy : getHierarchies(permissions))
    {
      if (OlapCaseInsensitiveName.equals(hierarchy.getName(nameContext), name))
      {
        return hierarchy;
      }
    }
    return null;
  }

  /**
   * Linear scan comparing each hierarchy's tuple index; returns null when none has that index.
   */
  @Nullable
  private OlapHierarchy lookupHierarchyByTupleDimensionalityIndex(final int index)
  {
    for (OlapHierarchy hierarchy : hierarchies)
    {
      if (hierarchy.getTupleDimensionalityIndex() == index)
      {
        return hierarchy;
      }
    }
    return null;
  }

  public int getDimensionalityIndex()
  {
    return dimensionalityIndex.getValue();
  }

  /**
   * The dimension's tuple index is its base hierarchy's index, so this throws when no base
   * hierarchy is set.
   */
  public int getTupleDimensionalityIndex()
  {
    return getBaseHierarchy().getTupleDimensionalityIndex();
  }

  /**
   * Identity equality, final so subclasses keep it, consistent with identityHashCode below.
   */
  @Override
  public final boolean equals(final Object obj)
  {
    return this == obj;
  }

  @Override
  public final int hashCode()
  {
    return System.identityHashCode(this);
  }

  /**
   * Ignores the naming context and the truncate and maxSize arguments; the result is always the
   * escaped raw name in brackets.
   */
  @SuppressWarnings("null")
  @Override
  @NotNull
  public String toMdxString(@NotNull final OlapNameContext nameContext, final boolean truncate, final int maxSize)
  {
    return "[" + CdMdxUtils.escape(name) + "]"; // $NON-NLS-1$ // $NON-NLS-2$
  }

  @Override
  public @NotNull String getFriendlyTypeName()
  {
    return FRIENDLY_NAME;
  }

  @Override
  public String toString()
  {
    return name + " (" + getDimensionalityIndex() + ")"; // $NON-NLS-1$ // $NON-NLS-2$
  }

  /**
   * @return the Unknown Member
   */
  public @Nullable OlapMember getUnknownMemberForFacts()
  {
    // Null until addUnknownMember succeeds or setUnknownMember is called.
    return unknownMember;
  }

  /**
   * @param unknownMember the unknownMember to set
   */
  public void setUnknownMember(final OlapMember unknownMember)
  {
    this.unknownMember = unknownMember;
  }

  /**
   * Adds an Unknown Member in all the Hierarchies of this Dimension.
   *
   * @param context Build Context.
   * @param unknownMemberName name of the Unknown Member.
   *
   * @return the name of the base Hierarchy if its Unknown Member could not be added, null otherwise.
   */
  public @Nullable String addUnknownMember(@NotNull final OlapBuilderContext context,
      String unknownMemberName)
  {
    // Gets my base hierarchy
    final @NotNull OlapNameContext nameContext = context.getNameContext();

    // The base hierarchy goes first because its new leaf member is then passed as the base member
    // to every other hierarchy. This local shadows the field.
    final @NotNull OlapHierarchy baseHierarchy = getBaseHierarchy();
    final @Nullable OlapMember leafBaseMember = baseHierarchy.addUnknownMember(context, null,
      unknownMemberName);
    // If the base hierarchy could not add the member, no other hierarchy is touched and nothing is
    // recorded; the returned name lets the caller report which hierarchy failed.
    if (leafBaseMember == null)
    {
      return baseHierarchy.getName(nameContext);
    }

    // Adds the Unknown Member to the non-base Hierarchies
    for (int i = 0; i < hierarchies.size(); i++)
    {
      OlapHierarchy hierarchy = hierarchies.get(i);
      // The base hierarchy is skipped here because it already received the member above.
      if (!hierarchy.isBase())
      {
        hierarchy.addUnknownMember(context, leafBaseMember, unknownMemberName);
      }
    }
    // The base hierarchy's leaf member becomes the dimension's unknown member for facts.
    setUnknownMember(leafBaseMember);
    // Runs only after every hierarchy holds the unknown member, asking each level's data handler
    // in base and non-base hierarchies to process its attributes again.
    this.getHierarchies().forEach(hier -> hier.getLevels().forEach( olapLevel -> olapLevel.getDataHandler().onProcessAttributes()));

    // Done.
    return null;
  }

  /**
   * Forwards both load flags to every hierarchy, in list order.
   */
  public void onFinishBuild(final boolean incrLoad, boolean incrLoadActive)
  {
    // Update the Hierarchies
    for (int ii = 0, size = hierarchies.size(); ii < size; ii++)
    {
      OlapHierarchy hierarchy = hierarchies.get(ii);
      hierarchy.onFinishBuild(incrLoad, incrLoadActive);
    }
  }

  /**
   * @return the isFactIndexing
   */
  public boolean isFactIndexing()
  {
    return isFactIndexing;
  }

  public void forEachNoBaseTerminalMember(@NotNull final OlapMember baseMember,
      @SuppressWarnings("rawtypes") @NotNull final CdAction<OlapMember> action)
  {
    // Iterates in the Hierarchies
    for (OlapHierarchy hierarchy : hierarchies)
    {
      // Hollow hierarchies are skipped, so the action sees only members from hierarchies that are
      // not hollow.
      if (!hierarchy.isHollow())
      {
        hierarchy.forEachNoBaseTerminalMember(baseMember, action);
      }
    }
  }

  /**
   * Decided by the schema, not per dimension.
   */
  public boolean excludeDimensionName()
  {
    OlapSchema schema = getSchema();
    return schema.excludeDimensionName();
  }

  // Returns the key value unchanged; subclasses may adapt it.
  public Comparable adaptKeyValue(Comparable javaNativeDataValue)
  {
    return javaNativeDataValue;
  }

  public int getMemberCount()
  {
    // Sums the member counts of all hierarchies, ignoring permissions.
    int count = 0;
    for (OlapHierarchy hierarchy : getHierarchies())
    {
      count = count + hierarchy.getMemberCount();
    }
    return count;
  }

  /**
   * Forwards both load flags to every hierarchy, in list order.
   */
  public void trimToSizeHierarchyMembers(boolean incrLoad, boolean incrLoadActive)
  {
    for (OlapHierarchy hierarchy : hierarchies)
    {
      hierarchy.trimToSizeHierarchyMembers(incrLoad, incrLoadActive);
    }
  }

  /**
   * Throws if this exact instance, compared by identity, is already in the list; meant to be
   * called before a hierarchy is added.
   */
  public void assertMissingHierarchy(OlapHierarchy hierarchy)
  {
    for (OlapHierarchy olapHierarchy : hierarchies)
    {
      if (olapHierarchy == hierarchy)
      {
        throw new RuntimeException("internal error : unexpected hierarchy : " + ONames.uname4Log(hierarchy));
      }
    }
  }

  public void removeAllCategoryHierarchies()
  {
    // Collects the hierarchies first and removes them after the loop, because removing from the
    // list while iterating it would raise ConcurrentModificationException.
    List<OlapHierarchy> toDelete = new ArrayList<>();
    for (OlapHierarchy hierarchy : hierarchies)
    {
      // A hierarchy that accepts category members but is not itself a category hierarchy loses its
      // category members and stays in the list.
      if (hierarchy.acceptCategoryMembers())
      {
        hierarchy.deleteAllCategoryMembers();
        if (hierarchy.isCategory())
        {
          toDelete.add(hierarchy);
        }
      }
    }
    for (OlapHierarchy hierarchy : toDelete)
    {
      removeCategoryHierarchy(hierarchy);
    }
  }

  public boolean removeCategoryHierarchy(OlapHierarchy hierarchy)
  {
    // The tuple index goes back to the schema only when the hierarchy was really in the list, so a
    // repeat call with the same hierarchy releases nothing.
    if (hierarchies.remove(hierarchy))
    {
      final OlapSchema schema = getSchema();
      final int index = hierarchy.getTupleDimensionalityIndex();
      schema.releaseNextHierarchyIndex(index);
    }
    return false;
  }

  /**
   * One stats entry per hierarchy in list order, labelled with the raw dimension name.
   */
  public OlapDimensionStats createStats()
  {
    List<OlapHierarchyStats> hierarchyStats = new ArrayList<>();
    for (OlapHierarchy hierarchy : hierarchies)
    {
      hierarchyStats.add(hierarchy.createStats());
    }
    return new OlapDimensionStats(name, hierarchyStats);
  }

  /**
   * Same layout as createStats, but with each hierarchy's incremental-load stats.
   */
  public OlapDimensionStats createIncrLoadStats()
  {
    List<OlapHierarchyStats> hierarchyStats = new ArrayList<>();
    for (OlapHierarchy hierarchy : hierarchies)
    {
      hierarchyStats.add(hierarchy.createIncrLoadStats());
    }
    return new OlapDimensionStats(name, hierarchyStats);
  }

  @Override
  public String toStringForDebugger()
  {
    // Uses the default naming context, so the text may differ from names shown under other
    // contexts.
    return getUniqueName(OlapNameContext.DEFAULT_VALUES);
  }

  /**
   * A one-way switch; nothing in this class turns it back on.
   */
  public void setCanNotDoHollow()
  {
    canDoHollow = false;
  }

  public boolean canDoHollow()
  {
    return canDoHollow;
  }

  public boolean isAlwaysVisibleReporting()
  {
    return alwaysVisibleReporting;
  }

  public boolean isMembersAllMembers()
  {
    // False when membersBehavior is null, that is, when the dimension was built without a
    // definition.
    return membersBehavior == MembersBehavior.ALL_MEMBERS;
  }

  /**
   * Unlike lookupHierarchyByName, this compares the default-context name case-sensitively, ignores
   * permissions and returns null when nothing matches.
   */
  public OlapHierarchy getHierarchyByName(String hierarchyName)
  {
    for (int i = 0; i < hierarchies.size(); i++)
    {
      OlapHierarchy olapHierarchy = hierarchies.get(i);
      if (olapHierarchy.getNameX().equals(hierarchyName))
      {
        return olapHierarchy;
      }
    }
    return null;
  }

  public void incrementOnNewLoadRowToBuild()
  {
    // Counts one row per call during loading; rowCount() reads the same counter.
    loadingRowCount++;
  }

  public int rowCount()
  {
    return loadingRowCount;
  }

  public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy()
  {
    // A strategy set on the dimension wins; when it is null, from a missing definition or an unset
    // value, the schema's strategy applies.
    return membersUpperLowerCaseStrategy == null ? getSchema().membersUpperLowerCaseStrategy()
        : membersUpperLowerCaseStrategy;
  }
}
