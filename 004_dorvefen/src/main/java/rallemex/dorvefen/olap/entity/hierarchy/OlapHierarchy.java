/*
 * Models one OLAP hierarchy: its dimension, an ordered chain of levels, the root members under the
 * first level, an optional default member and an index into the tuple dimensionality, which is
 * static for schema scope and dynamic otherwise. While a model is built, members are added through
 * addRootMember and addUnknownMember, checked by validateConsistency (which recurses through
 * range-ordered members when the dimension indexes by range) and finalized by onFinishBuild. At
 * query time the hierarchy resolves its default member under an optional member filter, looks up
 * levels and members by MDX identifier, key range or data-source value, and turns itself into a
 * tuple, set or value through the current member of a prepare context. The unique name is cached
 * on first use unless the name context asks for a new one. Subclasses supply level storage, the
 * all level, the fact-indexing level and the parent-child flag.
 */
package rallemex.dorvefen.olap.entity.hierarchy;

import rallemex.common.collection.CdAction;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorizationx.permissions.hierarchy.OlapRoleHierarchyAllPermissions;
import rallemex.dorvefen.authorizationx.permissions.hierarchy.OlapRoleHierarchyPermissions;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.builders.dimension.OlapBuilderDimensionBuilder;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderExcelTimeLineSupport;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.collection.IOlapIteratorFilter;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.IOlapEntityWithChildren;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.common.OlapMemberChildren;
import rallemex.dorvefen.olap.entity.common.OlapMemberChildrenList;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierMultiValueKeyPart;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierSingleValueKeyPart;
import rallemex.dorvefen.olap.entity.level.IOlapLevelNameFactory;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.dorvefen.olap.entity.member.OlapAll4FactMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberChildrenListFactory;
import rallemex.dorvefen.olap.entity.member.OlapMemberFactory;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.member.OlapNoValueMemberKey;
import rallemex.dorvefen.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.dorvefen.olap.entity.memory.OlapMemoryHierarchyLevelMembers;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.entity.result.model.IResHierarchy;
import rallemex.dorvefen.olap.entity.result.model.IResMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapFilteredOutTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.schema.OlapDynamicSchemaHierarchyIndex;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaHierarchyIndex;
import rallemex.dorvefen.olap.schema.OlapStaticSchemaHierarchyIndex;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.olap.schema.stats.OlapHierarchyStats;
import rallemex.dorvefen.olap.schema.stats.OlapLevelStats;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * Some methods (deleteAllCategoryMembers, createStats, createIncrLoadStats, forEachMember,
 * getLevelAtDepth, hasOneRelationWithBase) read the protected levels list directly, while most
 * others go through the abstract getLevels(), so the code assumes both give the same levels in the
 * same order.
 */
public abstract class OlapHierarchy
    extends OlapNonScalarAbstractEntity
    implements IResHierarchy, OlapNameIdentifiableEntity, IOlapEntityWithChildren
{
    /**
     * Public marker for a dimensionality index that has not been assigned yet; the constructor
     * only rejects -1, so this value passes its check.
     */
    public static final int DYNAMIC_TUPLE_DIMENSIONALITY_INDEX_NOT_SET = -2;
    public static final String FRIENDLY_NAME = "hierarchy";

    /**
     * Ordered from the first (top) level at index 0 to the last level; getLevelAtDepth reads a
     * level straight from its position here.
     */
    protected final List<OlapLevel> levels = new ArrayList<OlapLevel>();
    private final OlapRoleHierarchyAllPermissions allPermissions;
    private final OlapDimension dimension;
    private final String name;
    @Nullable
    private final String folderName;
    private final boolean isBase;
    private final boolean isCategory;
    /**
     * Starts at -1 so that the first call to getNextUniqueMemberIndex returns 0; being atomic,
     * concurrent callers each get a distinct index.
     */
    private final AtomicInteger currentMemberIndex = new AtomicInteger(-1);
    /**
     * Per-level member storage of this hierarchy; getOrCreateDataHandler hands out one entry per
     * level, and trimToSizeHierarchyMembers, onFinishBuild and deleteAllCategoryMembers act on all
     * of them.
     */
    private final OlapMemoryHierarchyLevelMembers dataHandler;
    private final boolean aggrFactOnAncestor;
    private final OlapHierarchyScope scope;
    /**
     * Wraps the integer index so that it can be moved later by resetForSchema or
     * resetTupleDimensionalityIndexForDynamicHierarchy; getTupleDimensionalityIndex and
     * getTupleDimensionality read through it.
     */
    private final OlapSchemaHierarchyIndex tupleDimensionalityIndex;
    private final OlapBuilderExcelTimeLineSupport excelTimeLineSupport;
    /**
     * Starts equal to name; setCaption puts name back whenever it is given an empty caption, so
     * the value used by getInternalCaption is the name when no caption was set.
     */
    private String caption   ;
    @Nullable
    private OlapMember definedDefaultMember;
    /**
     * Begins as the shared empty list; addRootMember replaces it with a list built for the first
     * level on the first add, so members are never added to the empty instance.
     */
    private OlapMemberChildren rootMembers = OlapMemberChildrenList.emptyList();
    /**
     * Cache for the unique name, filled on the first getUniqueName call whose name context reports
     * no new unique name.
     */
    private String uniqueName;
    /**
     * Stays true until setNotStandardRollupBroken is called; nothing here sets it back.
     */
    private boolean factsOnlyInLeafs = true;
    private boolean acceptCategoryMembers = false;
    @Nullable
    private IOlapLevelNameFactory levelNameFactory = null;
    /**
     * Built lazily by getAllMember4Facts and kept afterwards.
     */
    private OlapMember all4facts;

    /**
     * Indicates whether this is an attribute hierarchy.
     */
    private boolean isAttributeHierarchy = false;

    /**
     * Indicates, with {@link #isAttributeHierarchy == true}, that this hierarchy is an attribute of the following hierarchy.
     */
    @Nullable
    private OlapHierarchy isAttributeOfHierarchy;

    /**
     * The caption starts as the name, and a null excelTimeLineSupport is stored as NONE so
     * isExcelTimeLine never compares against null. The scope chooses the kind of dimensionality
     * index, which reads the schema from the dimension, so the dimension must already return its
     * schema.
     */
    protected OlapHierarchy(
        OlapDimension dimension, OlapHierarchyScope scope,
        int tupleDimensionalityIndex, String name,
        boolean isBase, boolean isCategory, boolean aggrFactOnAncestor,
        @Nullable OlapBuilderExcelTimeLineSupport excelTimeLineSupport,
        @Nullable String folderName)
    {
        this.aggrFactOnAncestor = aggrFactOnAncestor;
        allPermissions = new OlapRoleHierarchyAllPermissions(this);
        this.dimension = dimension;
        this.isBase = isBase;
        this.isCategory = isCategory;
        this.folderName = folderName;
        this.name = name;
        this.caption = name;
        dataHandler = new OlapMemoryHierarchyLevelMembers();
        this.scope = scope;
        OlapSchema schema = dimension.getSchema();
        // Only -1 is refused here; other negative values, such as
        // DYNAMIC_TUPLE_DIMENSIONALITY_INDEX_NOT_SET, are accepted and stored.
        if (tupleDimensionalityIndex == -1) {
            throw new RuntimeException(
                "internal error: inconsistent index [" + tupleDimensionalityIndex + "] for hierarchy ["
                    + name + "]");
        }
        // A SCHEMA-scoped hierarchy gets a static index; session- and request-scoped ones get a
        // dynamic index bound to the schema.
        if (this.scope == OlapHierarchyScope.SCHEMA) {
            this.tupleDimensionalityIndex = new OlapStaticSchemaHierarchyIndex(this, tupleDimensionalityIndex);
        } else {
            this.tupleDimensionalityIndex =
                new OlapDynamicSchemaHierarchyIndex(schema, this, tupleDimensionalityIndex);
        }

        this.excelTimeLineSupport =
            excelTimeLineSupport != null ? excelTimeLineSupport : OlapBuilderExcelTimeLineSupport.NONE;
    }

    @Override
    public OlapEntityVarType getVarType()
    {
        return OlapEntityVarType.HIERARCHY;
    }

    /**
     * Checks a list of sibling members of a range-indexed dimension in two passes: first that keys
     * are strictly ordered in the level's direction, then that each child's span lies inside
     * [beginInterval, endInterval], recursing into each child with its own span. errorsToStop is
     * an error budget; the remaining budget is returned and 0 means the caller should stop.
     * Example: ascending keys 1, 3, 5 with interval (0, 10) check the spans (1,3), (3,5) and
     * finally (5, open).
     */
    public static int validateIndexingByRange(
        OlapBuilderErrorManager errorManager, int errorsToStop,
        OlapMemberChildren children, @Nullable OlapLevel childrenLevel,
        @Nullable OlapMemberKey beginInterval, @Nullable OlapMemberKey endInterval)
    {
        // With the budget used up or no children there is nothing to check, and the budget is
        // returned unchanged.
        if (errorsToStop <= 0 || children.isEmpty()) {
            return errorsToStop;
        }
        // -1 for levels ordered by key in decreasing order, which flips the sign of every
        // comparison so a descending list passes the same test as an ascending one.
        double checkMult = getOrderMultiplier(childrenLevel);
        OlapMember formerMember = null;
        for (OlapMember child : children.iterable()) {
            if (formerMember != null) {
                // A product at or above zero means equal or wrongly ordered keys: ascending keys 3
                // then 3 give 0 and are reported; on a descending level, keys 5 then 3 compare
                // positive, times -1 is negative, and pass.
                if (formerMember.compareTo(child.getKey()) * checkMult >= 0) {
                    OlapNameContext nameContext = errorManager.getNameContext();
                    errorManager.addError(
                        OlapBuilderErrorCode.RANGED_HIERARCHY_MEMBERS_WRONG_ORDER,
                        formerMember.getUniqueName(nameContext), formerMember.getKey().toString(),
                        child.getUniqueName(nameContext), child.getKey().toString());
                    // Each ordering error takes one from the budget; the ordering loop keeps going
                    // until the budget falls below zero.
                    if (--errorsToStop < 0) {
                        return 0;
                    }
                }
            }
            formerMember = child;
        }
        // The list is walked forward for ascending levels and backward for descending ones so that
        // begin always holds the smaller key of each adjacent pair and end the larger.
        if (checkMult > 0) {
            for (int i = 1; i < children.size(); i++) {
                OlapMember begin = children.get(i - 1);
                OlapMember end = children.get(i);
                errorsToStop = validateIndexingByRangeMember(errorManager, errorsToStop, beginInterval, endInterval,
                    begin, end);
                if (errorsToStop <= 0) {
                    return 0;
                }
            }
        } else {
            for (int i = children.size() - 1; i > 0; i--) {
                OlapMember begin = children.get(i);
                OlapMember end = children.get(i - 1);
                errorsToStop = validateIndexingByRangeMember(errorManager, errorsToStop, beginInterval, endInterval,
                    begin, end);
                if (errorsToStop <= 0) {
                    return 0;
                }
            }
        }
        // The last child in key order is checked with an open upper end. With descending order
        // this is the child at list index 0.
        OlapMember begin = children.get(checkMult > 0 ? children.size() - 1 : 0);
        // The last member has no following sibling, so its upper bound is left open by passing
        // null as end.
        errorsToStop = validateIndexingByRangeMember(errorManager, errorsToStop, beginInterval, endInterval, begin,
            null);
        return errorsToStop;
    }

    /**
     * A null level counts as ascending order, giving 1; only a level ordered by key in decreasing
     * order gives -1.
     */
    private static double getOrderMultiplier(OlapLevel childrenLevel)
    {
        boolean isInverseOrder = childrenLevel != null
            && childrenLevel.isOrderKeyAndDecOrder();
        double checkMult = isInverseOrder ? -1d : 1d;
        return checkMult;
    }

    /**
     * Reports an error when the span from begin to end falls outside the parent interval: end at
     * or below beginInterval, or begin at or above endInterval. Example: interval (10, 20) and
     * begin key 20 gives begin.compareTo(20) = 0, which is reported. Then begin's own children are
     * checked with begin's key as their lower bound and end's key (or open) as their upper bound.
     */
    private static int validateIndexingByRangeMember(
        OlapBuilderErrorManager errorManager, int errorsToStop,
        @Nullable OlapMemberKey beginInterval, @Nullable OlapMemberKey endInterval,
        @Nullable OlapMember begin, @Nullable OlapMember end)
    {
        if (errorsToStop <= 0) {
            return errorsToStop;
        }
        if (
            end != null && beginInterval != null && end.compareTo(beginInterval) <= 0 ||
                begin != null && endInterval != null && begin.compareTo(endInterval) >= 0) {
            OlapNameContext nameContext = errorManager.getNameContext();
            String beginMember = begin == null ? "-" : begin.getUniqueName(nameContext);
            String beginMemberKey = begin == null ? "-" : begin.getKey().toString();
            String endMemberKey = end == null ? "-" : end.getKey().toString();
            String beginIntervalMess = beginInterval == null ? "-" : beginInterval.toString();
            String endIntervalMess = endInterval == null ? "-" : endInterval.toString();
            errorManager.addError(
                OlapBuilderErrorCode.RANGED_HIERARCHY_INVALID_INTERVAL,
                beginMember, beginMemberKey, endMemberKey, beginIntervalMess, endIntervalMess);
            // Unlike the ordering loop, one error here that brings the budget to zero already
            // returns 0.
            if (--errorsToStop <= 0) {
                return 0;
            }
        }
        begin.validateIndexingByRange(errorManager, errorsToStop, begin.getKey(), end == null ? null : end.getKey());
        return errorsToStop;
    }

    /**
     * Only category hierarchies ask the dimension to remove them; for others false is returned
     * without calling the dimension.
     */
    public boolean removeCategory()
    {
        return isCategory && dimension.removeCategoryHierarchy(this);
    }

    /**
     * Both reset methods only forward to the dimensionality index, so getTupleDimensionalityIndex
     * and toString may report a new value afterwards.
     */
    public void resetForSchema(OlapSchema otherSchema, int nextHierarchyIndexOffset)
    {
        tupleDimensionalityIndex.resetForSchema(otherSchema, nextHierarchyIndexOffset);
    }

    public void resetTupleDimensionalityIndexForDynamicHierarchy(int index)
    {
        tupleDimensionalityIndex.resetForDynamicHierarchy(index);
    }

    /**
     * After schemas are merged, the dimensionality of this hierarchy must contain it and hold
     * exactly one hierarchy; either failure throws MERGE_CONSISTENCY_ERROR naming the merged
     * schema.
     */
    public void validateForMergedSchema(OlapSchema mergedSchema, OlapSchema otherSchema)
    {
        OlapTupleDimensionality dimensionality = getTupleDimensionality();
        if (!dimensionality.isIn(this)) {
            throw new OlapBuilderErrorException(
                OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
                mergedSchema.getName(),
                "inconsistent dimensionality for hierarchy '" + ONames.uname4Log(this) + "'");
        }
        if (dimensionality.size() != 1) {
            throw new OlapBuilderErrorException(
                OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
                mergedSchema.getName(),
                "inconsistent dimensionality size for hierarchy '" + ONames.uname4Log(this) + "'");
        }
    }

    public void trimToSizeHierarchyMembers(boolean incrLoad, boolean incrLoadActive)
    {
        dataHandler.trimToSize(incrLoad, incrLoadActive);
    }
    
    public abstract boolean isParentChild();

    public boolean isMeasures()
    {
        return dimension.isMeasures();
    }

    /**
     * The hierarchy name as seen by the default name context.
     */
    public String getNameX()
    {
        return getName(OlapNameContext.DEFAULT_VALUES);
    }

    @Override
    public String getName(OlapNameContext nameContext)
    {
        return nameContext.getHierarchyName(this, name);
    }

    /**
     * A context that reports a new unique name for this hierarchy gets a freshly built string that
     * is not cached; any other context gets the name cached on the first such call.
     */
    @Override
    public String getUniqueName(OlapNameContext nameContext)
    {
        if (nameContext.hasNewUniqueName(this)) {
            return createUniqueName(nameContext);
        } else if (uniqueName == null) {
            uniqueName = createUniqueName(nameContext);
        }
        return uniqueName;
    }

    public void doAppendUniqueNameForMember(
        StringBuilder builder, OlapNameContext nameContext)
    {
        builder.append(getUniqueName(nameContext));
    }

    /**
     * The measures hierarchy takes its dimension's unique name alone. Any other hierarchy appends
     * its escaped name in brackets, prefixed by the dimension's unique name and a dot unless the
     * dimension excludes its name: a dimension whose unique name is [Time] and a hierarchy named
     * Calendar give [Time].[Calendar].
     */
    private String createUniqueName(OlapNameContext nameContext)
    {
        if (isMeasures()) {
            return dimension.getUniqueName(nameContext);
        } else {
            StringBuilder builder = new StringBuilder();
            if (!dimension.excludeDimensionName()) {
                builder.append(dimension.getUniqueName(nameContext)).append(".");
            }
            builder.append("[").append(CdMdxUtils.escape(getName(nameContext))).append("]");
            return builder.toString();
        }
    }

    /**
     * A caption from the schema's localization for the locale wins; an empty one falls back to the
     * internal caption resolved through the name context.
     */
    @Override
    public String getCaption(Locale locale, OlapNameContext nameContext)
    {
        OlapSchema schema = getDimension().getSchema();
        OlapSchemaLocalization localization = schema.getLocalization();
        String caption = localization.getHierarchyCaption(locale, this);
        if (CdStringUtils.isEmpty(caption)) {
            caption = getInternalCaption(nameContext);
        }
        return caption;
    }

    protected String getInternalCaption(OlapNameContext nameContext)
    {
        return nameContext.getHierarchyName(this, caption);
    }

    public OlapRoleHierarchyPermissions getAllPermissions()
    {
        return allPermissions;
    }

    /**
     * True only for VISIBLE; NONE, which also stands for a null argument to the constructor, gives
     * false.
     */
    public boolean isExcelTimeLine()
    {
        return excelTimeLineSupport == OlapBuilderExcelTimeLineSupport.VISIBLE;
    }

    public boolean isExcelTimeLineVisible()
    {
        return true;
    }

    @Override
    public boolean isAllMember()
    {
        return false;
    }

    public boolean isBase()
    {
        return isBase;
    }

    public OlapSchema getSchema()
    {
        return dimension.getSchema();
    }

    public OlapDimension getDimension()
    {
        return dimension;
    }

    /**
     * Compares the member with the default member resolved under the same filter, so a filter that
     * redefines or rejects the default changes the answer.
     */
    public boolean isDefaultMember(@Nullable OlapMemberFilter tupleFilter, OlapMember member)
    {
        return OlapMember.equal(member, getNullableDefaultMember(tupleFilter));
    }

    @Override
    @Nullable
    public IResMember getDefaultMember(@Nullable OlapMemberFilter filter)
    {
        return getNullableDefaultMember(filter);
    }

    /**
     * For callers that require a default member; throws CdProgrammingException when resolution
     * under the filter yields none.
     */
    public final OlapMember getNonNullDefaultMember(@Nullable OlapMemberFilter tupleFilter)
    {
        OlapMember defaultMember = getNullableDefaultMember(tupleFilter);
        if (defaultMember != null) {
            return defaultMember;
        }

        throw new CdProgrammingException("Missing default-member for hierarchy '" + this + "'");
    }

    /**
     * Resolution order: the filter's redefined default or the defined default, if the filter
     * accepts it; then the all member; then the first root member the filter accepts. Null only
     * when a filter rejects every root member of a hierarchy without an all member and without an
     * accepted defined default.
     */
    @Nullable
    public final OlapMember getNullableDefaultMember(@Nullable OlapMemberFilter tupleFilter)
    {
        // check User permission tupleFilter if not direct call
        OlapMember localDefinedDefaultMember = getDefinedDefaultMember(tupleFilter);
        // The all member is returned without asking the filter whether it accepts it.
        if (localDefinedDefaultMember == null) {
            OlapMember allMember = getAllMember();
            if (allMember != null) {
                return allMember;
            }

            return getFirstRootMember(tupleFilter);
        } else {
            return localDefinedDefaultMember;
        }
    }

    /**
     * A default redefined by the filter takes precedence over definedDefaultMember; if the filter
     * rejects its own redefined default, null is returned and definedDefaultMember is not tried.
     * With no filter the defined default is returned as is.
     */
    @Nullable
    private OlapMember getDefinedDefaultMember(@Nullable OlapMemberFilter tupleFilter)
    {
        OlapMember redefinedDefaultMember = tupleFilter == null
            ? null : tupleFilter.getRedefinedDefaultMember(this);
        if (redefinedDefaultMember != null) {
            if (tupleFilter.isAccepting(redefinedDefaultMember)) {
                return redefinedDefaultMember;
            } else {
                return null;
            }

        } else {
            if (definedDefaultMember == null
                || tupleFilter == null
                || tupleFilter.isAccepting(definedDefaultMember)) {
                return definedDefaultMember;
            } else {
                return null;
            }
        }
    }

    /**
     * Does nothing when no default is defined; otherwise stores the default resolved with no
     * filter.
     */
    public void setInitialDefaultMember()
    {
        if (definedDefaultMember == null) {
            return;
        }

        definedDefaultMember = getNullableDefaultMember(null);
    }

    /**
     * Only members whose hierarchy is this very object are accepted, compared by identity.
     */
    public void setDefaultMember(OlapMember defaultMember)
    {
        if (defaultMember.getHierarchy() != this) {
            throw new CdProgrammingException(
                "Inconsistent default member hierarchy '" + defaultMember + "'");
        }

        definedDefaultMember = defaultMember;
    }

    @Nullable
    public OlapMember getDefinedDefaultMember()
    {
        return definedDefaultMember;
    }

    /**
     * With an all level present the root list must hold exactly one member, the all member,
     * otherwise CdProgrammingException is thrown; without an all level the result is null.
     */
    @Nullable
    public OlapMember getAllMember()
    {
        OlapLevel allLevel = getAllLevel();
        if (allLevel != null) {
            if (rootMembers.size() != 1) {
                throw new CdProgrammingException(
                    "Inconsistent HAS-ALL hierarchy (missing all-level)!");
            }
            return rootMembers.get(0);
        } else {
            return null;
        }
    }

    public OlapTupleSet<OlapMember> getMembers()
    {
        return getMembers(null);
    }

    public OlapTupleSet<OlapMember> getMembers(@Nullable OlapMemberFilter tupleFilter)
    {
        return getMembersX(
            tupleFilter != null ? tupleFilter.asOlapMemberIteratorFilter() : null);
    }

    /**
     * Builds an iterator over the root members and their descendants, through
     * OlapIteratorFactory.multiChildrenR, and wraps it in the filter when one is given before
     * turning it into a set.
     */
    public OlapTupleSet<OlapMember> getMembersX(
        @Nullable IOlapIteratorFilter<OlapMember> memberFilter)
    {
        OlapIterator<OlapMember> members = OlapIteratorFactory
            .multiChildrenR(getRootMembers());
        if (memberFilter != null) {
            members = OlapIteratorFactory.filter(members, memberFilter);
        }
        return OlapSetFactory.instance(members);
    }

    public abstract OlapLevel addLevel(OlapLevel level);

    public abstract List<OlapLevel> getLevels();

    /**
     * Returns a new list with the authorized levels in hierarchy order; levels the permissions
     * reject are left out.
     */
    public List<OlapLevel> getLevels(IOlapHierarchyPermission permissions)
    {
        List<OlapLevel> authorized = new ArrayList<OlapLevel>();
        List<OlapLevel> levels = getLevels();
        for (int ii = 0, size = levels.size(); ii < size; ii++) {
            OlapLevel level = levels.get(ii);
            if (permissions.isLevelAuthorized(level)) {
                authorized.add(level);
            }
        }
        return authorized;
    }

    @Nullable
    public abstract OlapLevel getAllLevel();

    /**
     * Errors are collected in the error manager rather than thrown, except for broken level
     * chains, where assertLevelChainConsistency throws. The chain check only runs when there is at
     * least one level, which it needs. Range ordering is only checked for base hierarchies of
     * range-indexed dimensions, and the default member is resolved without a filter.
     */
    public void validateConsistency(OlapBuilderErrorManager errorManager)
    {
        List<OlapLevel> levels = getLevels();
        if (levels != null && !levels.isEmpty()) {
            for (OlapLevel level : levels) {
                level.validateConsistency(errorManager);
            }
            assertLevelChainConsistency(errorManager);
        } else {
            errorManager.addError(
                OlapBuilderErrorCode.HIERARCHY_NO_LEVEL, getUniqueName(errorManager.getNameContext()));
        }
        if (isBase && getDimension().isIndexingByRange()) {
            validateIndexingByRange(errorManager);
        }
        if (getNullableDefaultMember(null) == null) {
            errorManager.addError(
                OlapBuilderErrorCode.HIERARCHY_NO_DEFAULT_MEMBER, getUniqueName(errorManager.getNameContext()));
        }
    }

    /**
     * Allows up to 10 errors. With an all member the check starts there with an open interval;
     * otherwise the root members are checked directly, treated as ascending since no level is
     * passed.
     */
    private void validateIndexingByRange(OlapBuilderErrorManager errorManager)
    {
        int errorsToStop = 10;
        OlapMember allmember = getAllMember();
        if (allmember != null) {
            allmember.validateIndexingByRange(errorManager, errorsToStop, null, null);
        } else {
            validateIndexingByRange(errorManager, errorsToStop, getRootMembers(), null, null, null);
        }
    }

    /**
     * First checks each level's neighbours by position: the first has no previous level, the last
     * has no next level and every middle one has both. Then walks the chain from the first level
     * forward and from the last level backward, requiring each step to land on the next list
     * entry. Example: levels [A, B, C] with A's next level set to C fails the forward walk when C
     * is compared with B.
     */
    protected void assertLevelChainConsistency(OlapBuilderErrorManager errorManager)
    {
        OlapNameContext nameContext = errorManager.getNameContext();
        List<OlapLevel> levels = getLevels();
        OlapLevel prev, next, level;
        for (int idx = 0; idx < levels.size(); idx++) {
            level = levels.get(idx);
            prev = level.getPreviousLevel();
            next = level.getNextLevel();
            if (idx == 0) {
                if (prev != null) {
                    throw new CdProgrammingException(
                        "hierarchy '" + getUniqueName(nameContext)
                            + "' inconsistency [missing previous level:"
                            + level.getName(nameContext) + ".");
                }
            } else if (idx == levels.size() - 1) {
                if (next != null) {
                    throw new CdProgrammingException(
                        "hierarchy '" + getUniqueName(nameContext)
                            + "' inconsistency [missing next level:"
                            + level.getName(nameContext) + ".");
                }
            } else if (prev == null || next == null) {
                throw new CdProgrammingException(
                    "hierarchy '" + getUniqueName(nameContext)
                        + "' inconsistency [missing previous/next level:"
                        + level.getName(nameContext) + ".");
            }
        }
        int xpos = 0;
        OlapLevel xlevel = levels.get(xpos);
        while ((xlevel = xlevel.getNextLevel()) != null) {
            xpos++;
            if (xlevel != levels.get(xpos)) {
                throw new CdProgrammingException(
                    "hierarchy '" + getUniqueName(nameContext) + "' inconsistent next level chain.");
            }
        }
        int xpos1 = levels.size() - 1;
        OlapLevel xlevel1 = levels.get(xpos1);
        while ((xlevel1 = xlevel1.getPreviousLevel()) != null) {
            xpos1--;
            if (xlevel1 != levels.get(xpos1)) {
                throw new CdProgrammingException(
                    "hierarchy '" + getUniqueName(nameContext) + "' inconsistent previous level chain.");
            }
        }
    }

    /**
     * Goes through toTuple, so a hierarchy with no current member becomes the set of the
     * filtered-out tuple.
     */
    @Override
    protected OlapTupleSet<?> toSet_(IOlapPrepareContext context)
    {
        return toTuple(context).toSet(context);
    }

    @Override
    public boolean isToSetApplicable(IOlapPrepareContext context)
    {
        return true;
    }

    /**
     * A missing current member yields the shared filtered-out tuple instead of null.
     */
    @Override
    public OlapTuple toTuple(IOlapPrepareContext context)
    {
        OlapMember member = toNullableMember(context);
        if (member == null) {
            return OlapFilteredOutTuple.INSTANCE;
        } else {
            return member.toTuple(context);
        }
    }

    @Override
    public boolean isToTupleApplicable(IOlapPrepareContext context)
    {
        return true;
    }

    /**
     * A constrained context decides the result through onConstrainedViolation, whose value is cast
     * to a member; otherwise the context's current member of this hierarchy is returned, which may
     * be null.
     */
    @Nullable("possibly null when delegating the call to the (possibly empty 'coz of filtering) hierarchy default member")
    @Override
    public OlapMember toNullableMember(IOlapPrepareContext context)
    {
        if (context.isConstrained()) {
            return (OlapMember)context.onConstrainedViolation();
        } else {
            return context.getNullableCurrentMember(this);
        }
    }

    @Override
    public boolean isToMemberApplicable(IOlapPrepareContext context)
    {
        return true;
    }

    /**
     * Evaluated through the tuple built from the evaluation context's prepare context.
     */
    @Override
    public OlapScalarEntity toValue(GFContext context, GFTupleEvaluator evaluator)
    {
        return toTuple(context.getPrepareContext()).toValue(context, evaluator);
    }

    @Override
    public boolean isToValueApplicable(GFContext context, GFTupleEvaluator evaluator)
    {
        return true;
    }

    /**
     * Both overloads compare with equals, which for hierarchies is identity, so only this very
     * hierarchy scopes.
     */
    @Override
    public boolean isScoping(OlapMember member)
    {
        return member.getHierarchy().equals(this);
    }

    @Override
    public boolean isScoping(OlapHierarchy hierarchy)
    {
        return hierarchy.equals(this);
    }

    @Override
    public OlapEntityType getEntityType()
    {
        return OlapEntityType.HIERARCHY;
    }

    public boolean canIndexByRange()
    {
        return getDimension().isIndexingByRange();
    }

    /**
     * A two-element array is treated as a range only when the last level has exactly one key type;
     * in any other case the whole value goes to the single lookup. Example: new Object[]{20, 10}
     * on a last level with one key type goes to doMultipleLookupByRange. A single lookup that
     * finds nothing returns an empty array.
     */
    public OlapMember[] lookupMemberByRange(Object keyValue, @Nullable OlapLevel level)
    {
        if (keyValue.getClass().isArray() && Array.getLength(keyValue) == 2) {
            OlapBuilderInputType[] levelKeyTypes = getLastLevel().getMemberKeyType();
            if (levelKeyTypes != null && levelKeyTypes.length == 1) {
                return doMultipleLookupByRange(keyValue, level);
            }
        }
        OlapMember olapMember = doSingleLookupByRange(keyValue, level);
        return olapMember == null ? new OlapMember[0] : new OlapMember[] { olapMember };
    }

    /**
     * The element at index 1 is used as the start and the element at index 0 as the end; either
     * may be null but not both. Equal ends return that one member. Otherwise the members of the
     * range at their level are collected and, when facts aggregate on ancestors, the same is
     * repeated on the parents.
     */
    private OlapMember[] doMultipleLookupByRange(Object keyArrayValue, OlapLevel level)
    {
        Object start = Array.get(keyArrayValue, 1), end = Array.get(keyArrayValue, 0);
        OlapMember from = start == null ? null : doSingleLookupByRange(start, level);
        OlapMember to = end == null ? null : doSingleLookupByRange(end, level);
        if (from == null && to == null) {
            throw new CdRuntimeException("Both members are null");
        } else if (OlapMember.equal(from, to)) {
            return new OlapMember[] { from };
        } else {
            ArrayList<OlapMember> returnMembers = new ArrayList<OlapMember>();
            while (true) {
                if (OlapMember.equal(from, to)) {
                    returnMembers.add(from);
                } else {
                    // A range is only taken within one level, so two found members on different
                    // levels are refused.
                    if (from != null && to != null && from.getLevel() != to.getLevel()) {
                        throw new CdRuntimeException(
                            "Pyramidal hierarchies are not supported, both levels should be equal ["
                                + from.getLevel().getName(OlapNameContext.DEFAULT_VALUES) + "] - ["
                                + to.getLevel().getName(OlapNameContext.DEFAULT_VALUES) + "]");
                    }
                    OlapTupleSet<OlapMember> set =
                        (OlapTupleSet) OlapLevel.range(null, from, to);
                    OlapIterator<OlapMember> iter = set.getIterator(false);
                    // The iterator is reset before it is read, and next() returning null ends it.
                    iter.reset();
                    OlapMember member;
                    while ((member = iter.next()) != null) {
                        returnMembers.add(member);
                    }
                }
                // Without aggregation on ancestors only the range found on the first pass is
                // returned.
                if (!aggrFactOnAncestor) {
                    break;
                }
                // walk up to the parents until an 'all' member is reached
                from = from == null ? null : from.getParent();
                to = to == null ? null : to.getParent();
                // The loop goes on while at least one side still has a parent. Example: if from
                // and to are months whose parents are quarters, the quarters in that range are
                // added on the next pass; once a parent is the all member it is added once and the
                // loop stops.
                if (from != null || to != null) {
                    if (from != null && from.isAll()) {
                        returnMembers.add(from);
                        break;
                    } else if (to != null && to.isAll()) {
                        returnMembers.add(to);
                        break;
                    }
                } else {
                    break;
                }
            }
            return returnMembers.toArray(new OlapMember[returnMembers.size()]);
        }
    }

    /**
     * The key is first turned into its comparable form by the last level's data handler. With an
     * all member the search goes down from it; otherwise the root members are searched by binary
     * range lookup in the first level's order direction, taking the unknown member into account,
     * and the search continues inside the root found.
     */
    @Nullable
    private OlapMember doSingleLookupByRange(Object keyValue, @Nullable OlapLevel level)
    {
        Object valueForCompare =
            getLastLevel().getDataHandler().getKeyValueForCompare(keyValue);
        OlapMember allMember = getAllMember();
        if (allMember != null) {
            return allMember.lookupMemberByRange(valueForCompare, level);
        }

        boolean isAsc = getFirstLevel().getOrderKind().isAsc();
        OlapMember lookupMember =
            rootMembers.binaryRangeLookupFromKey4Comp(valueForCompare, isAsc, hasCreatedUnknown());
        return lookupMember == null ? null : lookupMember.lookupMemberByRange(valueForCompare, level);
    }

    /**
     * True once the last level has created an unknown member.
     */
    public boolean hasCreatedUnknown()
    {
        return getLastLevel().createdUnknownMember() != null;
    }

    /**
     * Only levels authorized by the hierarchy permissions are searched. A first part naming a
     * level returns that level when it is the only part; otherwise the rest of the identifier is
     * looked up in that level. If that finds nothing, the search falls back to all authorized
     * levels with the full identifier. Nothing found gives OlapNullEntity.INSTANCE, never null.
     */
    public OlapNonScalarEntity lookupEntityByMdxIdentifier(
        OlapNameContext nameContext, IOlapDimensionsPermission permissions, OlapEntityIdentifier id)
    {
        IOlapDimensionPermission dimPermissions = permissions.getDimensionPermissions(getDimension());
        IOlapHierarchyPermission hierarchyPermissions = dimPermissions.getHierarchyPermission(this);
        List<OlapLevel> levels = getLevels(hierarchyPermissions);
        int idx;
        OlapLevel level;
        OlapNonScalarEntity member;
        OlapEntityIdentifier next;

        // Worst case of interpretable identity: [Hierarchy].[*key-value]
        //   - first, look for a level with name key-value (possibly with all members)...
        //   - then look for a member in any level with key-value
        final int levelsSize = levels.size();
        OlapEntityIdentifierPart levelId = id.getPart(0);
        idx = 0;
        while (idx < levelsSize) {
            level = levels.get(idx);
            if (levelId.isIdentifying(nameContext, level)) {
                // [Hierarchy].[Level]...
                if (id.getPartCount() == 1) {
                    // [Hierarchy].[Level]
                    return level;
                }
                // [Hierarchy].[Level].[*key-value]
                next = id.subIdentifier(1);
                member = level.lookupEntityByMdxIdentifier(nameContext, permissions, next);
                if (!member.isMdxNull()) {
                    return member;
                } else {
                    // fall back below
                    break;
                }
            }
            idx++;
        }

        // [Hierarchy].[*key-value]
        //   - look for a member in any level with key-value
        for (idx = 0; idx < levelsSize; idx++) {
            level = levels.get(idx);
            // The full identifier is passed here, including a first part that already matched a
            // level name, so a member whose key equals a level name can still be found.
            member = level.lookupEntityByMdxIdentifier(nameContext, permissions, id);
            if (!member.isMdxNull()) {
                return member;
            }
        }

        return OlapNullEntity.INSTANCE;
    }

    /**
     * Only one-part identifiers can name a level; longer ones give null without searching.
     */
    @Nullable
    public OlapLevel lookupLevel(
        OlapNameContext nameContext, IOlapHierarchyPermission permissions, OlapEntityIdentifier id)
    {
        if (id.getPartCount() != 1) {
            return null;
        }

        OlapEntityIdentifierPart levelId = id.getPart(0);
        for (OlapLevel level : getLevels(permissions)) {
            if (levelId.isIdentifying(nameContext, level)) {
                return level;
            }
        }
        return null;
    }

    /*
     * @return null if no authorized level has the given depth
    */
    @Nullable
    public OlapLevel lookupLevel(IOlapHierarchyPermission permissions, int index)
    {
        // Compares each level's depth with index, not its position in the filtered list, so
        // removed levels do not shift the depths of the rest.
        for (OlapLevel level : getLevels(permissions)) {
            if (level.getDepth() == index) {
                return level;
            }
        }
        return null;
    }

    /**
     * Reads the levels field by position, unlike getLevelForDistance which compares getDepth over
     * getLevels(); out-of-range depths give null.
     */
    @Nullable
    public OlapLevel getLevelAtDepth(int depth)
    {
        if (depth < 0 || depth >= levels.size()) {
            return null;
        }

        return levels.get(depth);
    }

    //
    // UTILITY METHODS

    @Override
    public final boolean equals(Object obj)
    {
        // Equality is by identity and hashCode uses the identity hash, both final, so two
        // hierarchies with the same name are still different keys in hash-based collections.
        return this == obj;
    }

    @Override
    public final int hashCode()
    {
        return System.identityHashCode(this);
    }

    /**
     * Uses the raw name rather than the name resolved through the context, appended in escaped
     * brackets to the dimension's MDX string.
     */
    @Override
    public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize)
    {
        String str = dimension.toMdxString(nameContext, truncate, maxSize);
        return str + ".[" + CdMdxUtils.escape(name) + "]";
    }


    @Override
    public String toString()
    {
        // Example: a hierarchy named Calendar with dimensionality index 3 prints Calendar(3).
        return name + "(" + getTupleDimensionalityIndex() + ")";
    }

    /**
     * First authorized level, in hierarchy order, with the given level type; null when none.
     */
    @Nullable
    public OlapLevel getLevel(IOlapHierarchyPermission permissions, OlapLevelType levelType)
    {
        for (OlapLevel level : getLevels(permissions)) {
            if (level.getLevelType() == levelType) {
                return level;
            }
        }
        return null;
    }

    /**
     * Searches all levels regardless of permissions and matches on getDepth.
     */
    @Nullable
    public OlapLevel getLevelForDistance(int lookupDepth)
    {
        List<OlapLevel> levels = getLevels();
        for (int ii = 0, size = levels.size(); ii < size; ii++) {
            OlapLevel level = levels.get(ii);
            if (level.getDepth() == lookupDepth) {
                return level;
            }
        }

        return null;
    }

    /**
     * Case-insensitive match on the context name among authorized levels;
     * unfilteredLookupLevelByName below does the same over every level.
     */
    @Nullable
    public OlapLevel lookupLevelByName(OlapNameContext nameContext, IOlapHierarchyPermission permissions, String name)
    {
        List<OlapLevel> levels = getLevels(permissions);
        for (int ii = 0, size = levels.size(); ii < size; ii++) {
            OlapLevel level = levels.get(ii);
            if (OlapCaseInsensitiveName.equals(level.getName(nameContext), name)) {
                return level;
            }
        }
        return null;
    }

    @Nullable
    public OlapLevel unfilteredLookupLevelByName(OlapNameContext nameContext, String name)
    {
        for (OlapLevel level : getLevels()) {
            if (OlapCaseInsensitiveName.equals(level.getName(nameContext), name)) {
                return level;
            }
        }
        return null;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return FRIENDLY_NAME;
    }

    /**
     * Both getFirstLevel and getLastLevel need at least one level; on an empty list List.get
     * throws IndexOutOfBoundsException.
     */
    public OlapLevel getFirstLevel()
    {
        return getLevels().get(0);
    }

    public OlapLevel getLastLevel()
    {
        List<OlapLevel> levelList = getLevels();
        return levelList.get(levelList.size() - 1);
    }

    public abstract OlapLevel getFactIndexingLevel();

    public OlapMemberChildren getRootMembers()
    {
        return rootMembers;
    }

    //
    // IOlapEntityWithChildren IMPLEMENTATION

    @Override
    public IOlapEntityWithChildren getEntityWithChildrenParent()
    {
        // Null marks the hierarchy as the top of the children tree above its root members.
        return null;
    }

    // IOlapEntityWithChildren IMPLEMENTATION
    @Override
    public int getChildrenCount()
    {
        return rootMembers.size();
    }

    // IOlapEntityWithChildren IMPLEMENTATION
    @Override
    public OlapMember getChild(int position)
    {
        return rootMembers.get(position);
    }

    // IOlapEntityWithChildren IMPLEMENTATION
    @Override
    public int getChildPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember lookupMember)
    {
        // The position counts all root members, including ones the filter rejects; an absent or
        // rejected member throws instead of returning -1.
        int index = rootMembers.indexOf(lookupMember);
        if (index >= 0
            && (tupleFilter == null || tupleFilter.isAccepting(lookupMember))) {
            return index;
        }
        throw new CdProgrammingException(
            "Missing child '" + lookupMember + "' in '" + this + "'");
    }

    /**
     * The first add builds the list for the first level, so levels must be added before root
     * members.
     */
    public void addRootMember(OlapMember member)
    {
        if (rootMembers.isEmpty()) {
            rootMembers = OlapMemberChildrenListFactory.buildEmptyChildrenList(getFirstLevel());
        }
        rootMembers.add(member);
    }

    /**
     * Scans root members in list order; getLastRootMember below scans from the end. Both return
     * null when the filter rejects every root.
     */
    @Nullable
    public OlapMember getFirstRootMember(@Nullable OlapMemberFilter tupleFilter)
    {
        for (int i = 0; i < rootMembers.size(); i++) {
            OlapMember rootMember = rootMembers.get(i);
            if (tupleFilter == null
                || tupleFilter.isAccepting(rootMember)) {
                return rootMember;
            }
        }

        return null;
    }

    @Nullable
    public OlapMember getLastRootMember(@Nullable OlapMemberFilter tupleFilter)
    {
        for (int i = rootMembers.size() - 1; i >= 0; i--) {
            OlapMember rootMember = rootMembers.get(i);
            if (tupleFilter == null
                || tupleFilter.isAccepting(rootMember)) {
                return rootMember;
            }
        }

        return null;
    }

    /**
     * A root the filter rejects is skipped together with all its descendants; among accepted
     * roots, the first one with a descendant at the level supplies the answer.
     */
    @Nullable
    public OlapMember getFirstMemberForLevel(
        @Nullable OlapMemberFilter tupleFilter, OlapLevel level)
    {
        for (int idx = 0; idx < rootMembers.size(); idx++) {
            OlapMember member = rootMembers.get(idx);
            if (tupleFilter == null
                || tupleFilter.isAccepting(member)) {
                OlapMember first = member.getFirstDescendant(tupleFilter, level);
                if (first != null) {
                    return first;
                }
            }
        }
        return null;
    }

    /**
     * The first call returns 0, the next 1 and so on; both getters below return the last index
     * handed out, or -1 before any.
     */
    public int getNextUniqueMemberIndex()
    {
        return currentMemberIndex.incrementAndGet();
    }

    public int getMaxUniqueMemberIndex()
    {
        return currentMemberIndex.get();
    }

    public int getCurrentMemberIndex()
    {
        return currentMemberIndex.get();
    }

    /**
     * For hierarchies with a dynamic index this value can change after a reset.
     */
    public int getTupleDimensionalityIndex()
    {
        return tupleDimensionalityIndex.getValue();
    }

    public OlapTupleDimensionality getTupleDimensionality()
    {
        return tupleDimensionalityIndex.getDimensionality();
    }

    public IOlapMemoryLevelMember getOrCreateDataHandler(OlapLevel level)
    {
        return dataHandler.getOrCreateDataHandler(level);
    }

    /**
     * First tries to reuse an existing unknown member: the last non-all level with a
     * missing-attribute member name is searched for unknownMemberName. If found, that member and
     * each non-all ancestor become their level's unknown member and are linked to baseMember.
     * Otherwise a chain of new members, one per non-all level, is created under the all member and
     * the deepest is returned.
     */
    @Nullable
    public OlapMember addUnknownMember(OlapBuilderContext context, @Nullable OlapMember baseMember, String unknownMemberName)
    {
        // If there is already an unknown member defined, use it
        Optional<OlapLevel> options = getLevels().stream()
            .filter(l ->  !l.isAll() && CdStringUtils.isNotEmpty(l.getMissingAttributeMemberName()))
            .reduce((level1, level2) -> level2);
        if (options.isPresent()) {
            OlapMember unknownMember = options.get().lookupMemberByName(unknownMemberName);
            if (unknownMember != null) {
                // The walk covers the member itself as well as its ancestors.
                unknownMember.forEachAndAncestor(ancestor -> {
                    OlapMember member = ancestor;
                    if (!member.isAllMember()) {
                        member.getLevel().setUnknownMember(member);
                        context.addNoBaseBaseLink(member, baseMember);
                    }
                });
                return unknownMember;
            }
        }
        // otherwise, create the unknown member on every non-all level
        OlapMember parentMember = getAllMember();
        for (OlapLevel level : getLevels()) {
            if (!level.isAll()) {
                // A property values holder is only created when the level defines member
                // properties; otherwise null is passed.
                OlapMemberPropertiesValues properties = level.getMemberProperties(null).isEmpty()
                    ? null : new OlapMemberPropertiesValues();
                OlapMember unknownMember = OlapMemberFactory.createMember(context, isBase,
                    level, parentMember, unknownMemberName, OlapNoValueMemberKey.INSTANCE, properties);
                level.addMember(unknownMember, true);
                // The new member becomes the parent of the one created on the next level, so the
                // chain follows the levels top-down.
                parentMember = unknownMember;
                if (baseMember != null) {
                    // Only the member on the last level is linked as the base member's hierarchy
                    // child, while every created member is added as an attribute member of the
                    // base member.
                    if (level.isLast()) {
                        unknownMember.addBaseHierarchyChild(context, baseMember);
                        context.addNoBaseBaseLink(unknownMember, baseMember);
                    }
                    OlapBuilderDimensionBuilder.addAttributeMember(baseMember, unknownMember);
                }
            }
        }
        // With no non-all level this is the all member, possibly null.
        return parentMember;
    }

    /**
     * The second member only supplies the target hierarchy: the base member's level maps to its
     * matching attribute level there, and the base member's ancestor at that level is returned, or
     * null when no level matches.
     */
    public static OlapMember getAttributeMember(OlapMember baseMember, OlapMember member) {
        OlapLevel baseLevel = baseMember.getLevel().getMatchingAttributeLevel(member.getHierarchy()); 
        if (baseLevel == null) {
            return null;
        }
        return baseMember.getAncestor(baseLevel);
        
    }

    public void onFinishBuild(boolean incrLoad, boolean incrLoadActive)
    {
        // The data handler is finished before onFinishLoad runs on the members of each level.
        dataHandler.onFinishBuild(incrLoad, incrLoadActive);
        CdAction<OlapMember> action = new CdAction<OlapMember>()
        {
            @Override
            public void apply(OlapMember member)
            {
                member.onFinishLoad();
            }
        };
        List<OlapLevel> levels = getLevels();
        for (int ii = 0, size = levels.size(); ii < size; ii++) {
            OlapLevel level = levels.get(ii);
            level.getDataHandler().forEachMember(action);
        }
    }

    public boolean aggrFactsOnAncestors()
    {
        return aggrFactOnAncestor;
    }

    /**
     * A one-way switch: once called, factsOnlyInLeafs reports false.
     */
    public void setNotStandardRollupBroken()
    {
        factsOnlyInLeafs = false;
    }

    public boolean factsOnlyInLeafs()
    {
        return factsOnlyInLeafs;
    }

    /**
     * Does nothing on base hierarchies; otherwise each root member passes the action down its own
     * subtree.
     */
    public void forEachNoBaseTerminalMember(
        OlapMember baseMember, CdAction<OlapMember> action)
    {
        if (!isBase) {
            for (OlapMember rootMember : rootMembers.iterable()) {
                rootMember.forEachNoBaseTerminalMember(baseMember, action);
            }
        }
    }

    /**
     * Sums the member counts of every level, including an all level.
     */
    public int getMemberCount()
    {
        int count = 0;
        List<OlapLevel> levels = getLevels();
        for (int ii = 0, size = levels.size(); ii < size; ii++) {
            OlapLevel level = levels.get(ii);
            count += level.getMemberCount();
        }
        return count;
    }

    public void setAcceptsCategoryMembers()
    {
        acceptCategoryMembers = true;
    }

    public boolean acceptCategoryMembers()
    {
        return acceptCategoryMembers;
    }

    public boolean isCategory()
    {
        return isCategory;
    }

    @Nullable
    public IOlapLevelNameFactory getLevelNameFactory()
    {
        return levelNameFactory;
    }

    public void setLevelNameFactory(@Nullable IOlapLevelNameFactory levelNameFactory)
    {
        this.levelNameFactory = levelNameFactory;
    }

    public OlapHierarchyScope getScope()
    {
        return scope;
    }

    public boolean isSchemaBased()
    {
        return scope == OlapHierarchyScope.SCHEMA;
    }

    public boolean isSessionBased()
    {
        return scope == OlapHierarchyScope.SESSION;
    }

    public boolean isRequestBased()
    {
        return scope == OlapHierarchyScope.REQUEST;
    }

    public void deleteCategoryMember(OlapAbstractCategoryMember member)
    {
        throw new RuntimeException("internal error : DROP CATEGORY MEMBER is not supported yet");
    }

    /**
     * Requires a hierarchy that accepts category members, else throws. The first level must hold
     * exactly one member, which is also the only root; otherwise it throws. With a single level
     * there is nothing to delete and false is returned. Otherwise the hierarchy is cut back to its
     * first level, the other data handlers are dropped, the root loses its children and the
     * schema's bitmaps for this hierarchy are deleted.
     */
    public boolean deleteAllCategoryMembers()
    {
        if (!acceptCategoryMembers()) {
            throw new RuntimeException(
                "internal error : deleteAllCategoryMembers() not supported for hierarchy [" + ONames
                    .name4Log(this) + "]");
        }
        OlapLevel firstLevel = levels.get(0);
        if (firstLevel.getMemberCount() == 1 && rootMembers.size() == 1) {
            if (levels.size() <= 1) {
                return false;
            }
            levels.clear();
            levels.add(firstLevel);
            firstLevel.clearNextLevel();
            dataHandler.removeAllExcept(firstLevel);
            OlapMember firstMember = rootMembers.get(0);
            firstMember.removeChildren();
            OlapSchema schema = dimension.getSchema();
            schema.deleteCategoryHierarchyBitmaps(this);
        } else {
            throw new RuntimeException("internal error : first level with more than one member");
        }
        return true;
    }

    /**
     * Both stats builders collect one entry per level in the order of the levels field and add the
     * name, dimensionality index, base flag and hollow flag.
     */
    public OlapHierarchyStats createStats()
    {
        List<OlapLevelStats> hierarchyStats = new ArrayList<OlapLevelStats>();
        for (OlapLevel level : levels) {
            hierarchyStats.add(level.createStats());
        }
        return new OlapHierarchyStats(
            name, getTupleDimensionalityIndex(), isBase, isHollow(), hierarchyStats);
    }

    public OlapHierarchyStats createIncrLoadStats()
    {
        List<OlapLevelStats> hierarchyStats = new ArrayList<OlapLevelStats>();
        for (OlapLevel level : levels) {
            hierarchyStats.add(level.createIncrLoadStats());
        }
        return new OlapHierarchyStats(
            name, getTupleDimensionalityIndex(), isBase, isHollow(), hierarchyStats);
    }

    public boolean isHollow()
    {
        return false;
    }


    /**
     * Built once: the all member if there is one, else a synthetic member for this hierarchy; the
     * cached value is returned on later calls.
     */
    public OlapMember getAllMember4Facts()
    {
        if (all4facts == null) {
            buildAllMember4Facts();
        }

        return all4facts;
    }

    private void buildAllMember4Facts()
    {
        OlapMember member = getAllMember();
        if (member != null) {
            all4facts = member;
        } else {
            all4facts = new OlapAll4FactMember(this);
        }
    }

    public void forEachMember(CdAction<OlapMember> action)
    {
        for (int i = 0; i < levels.size(); i++) {
            levels.get(i).forEachMember(action);
        }
    }

    /**
     * Does nothing unless category members are accepted; then every member of every level resets
     * its category.
     */
    public void resetCategoryMembers()
    {
        if (!acceptCategoryMembers()) {
            return;
        }

        getLevels().forEach(level -> level.forEachMember(OlapMember::resetCategory));
    }

    @Override
    public String toStringForDebugger()
    {
        return getUniqueName(OlapNameContext.DEFAULT_VALUES);
    }

    /**
     * A string entity is first tried as a name identifier; any entity is then tried as a single
     * key value built from its string form. Example: the string 2020 that is no member name is
     * looked up again as a key. Results that are not members, such as a level or the null entity,
     * give null.
     */
    @Nullable
    public OlapMember lookupMemberForDataSourceQuery(
        OlapNameContext nameContext, IOlapDimensionsPermission permissions, OlapScalarEntity entity)
    {
        if (entity instanceof OlapStringEntity) {
            String name = entity.asString();
            OlapEntityIdentifier nameID = new OlapEntityIdentifier(name);
            OlapNonScalarEntity member =
                lookupEntityByMdxIdentifier(nameContext, permissions, nameID);
            if (member instanceof OlapMember) {
                return (OlapMember)member;
            }
        }
        String key = entity.asString();
        OlapEntityIdentifier keyID =
            new OlapEntityIdentifier(
                new OlapEntityIdentifierSingleValueKeyPart(key));
        OlapNonScalarEntity member =
            lookupEntityByMdxIdentifier(nameContext, permissions, keyID);
        if (member instanceof OlapMember) {
            return (OlapMember)member;
        }
        return null;
    }

    @Nullable
    public OlapMember lookupMemberForDataSourceQuery(
        OlapNameContext nameContext, IOlapDimensionsPermission permissions,
        List<OlapScalarEntity> entities)
    {
        // One entity goes through the single-value lookup, including its name attempt; several
        // form one multi-value key, in list order, and are looked up by key only.
        if (entities.size() == 1) {
            OlapMember member =
                lookupMemberForDataSourceQuery(nameContext, permissions, entities.get(0));
            return member;
        }
        String[] keys = new String[entities.size()];
        for (int ii = 0; ii < entities.size(); ii++) {
            OlapScalarEntity entity = entities.get(ii);
            String key = entity.asString();
            keys[ii] = key;
        }
        OlapEntityIdentifier keyID =
            new OlapEntityIdentifier(
                new OlapEntityIdentifierMultiValueKeyPart(keys));
        OlapNonScalarEntity member =
            lookupEntityByMdxIdentifier(nameContext, permissions, keyID);
        if (member instanceof OlapMember) {
            return (OlapMember)member;
        }
        return null;
    }

    /**
     * True only when the dimension can be hollow and this hierarchy aggregates facts on ancestors.
     */
    public boolean mightBeFactHollow()
    {
        return dimension.canDoHollow() && aggrFactsOnAncestors();
    }

    @Nullable
    public String getFolderName()
    {
        return folderName;
    }

    @Nullable
    public Comparator<String> getLocalizedStringComparator()
    {
        return getSchema().getLocalizedStringComparator();
    }

    public boolean isMembersAllMembers()
    {
        return dimension.isMembersAllMembers();
    }

    /**
     * Only a base hierarchy of the same dimension can have the relation; levels are asked from the
     * last to the first, and the first one reporting a relation gives true.
     */
    public boolean hasOneRelationWithBase(OlapHierarchy noBaseHierarchy)
    {
        if (isBase() && getDimension() == noBaseHierarchy.getDimension()) {
            for (int i = levels.size() - 1; i >= 0; i--) {
                if (levels.get(i).getDataHandler().hasOneRelationWithBase(noBaseHierarchy)) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    public boolean isAttributeHierarchy ()
    {
        return isAttributeHierarchy;
    }

    @Nullable
    public OlapHierarchy isAttributeOfHierarchy ()
    {
        return isAttributeOfHierarchy;
    }

    /**
     * Sets both attribute fields together, so the related hierarchy is replaced even when the flag
     * is set to false.
     */
    public void setIsAttributeHierarchy(boolean isAttributeHierarchy, @Nullable OlapHierarchy hierarchy)
    {
        this.isAttributeHierarchy = isAttributeHierarchy;
        this.isAttributeOfHierarchy = hierarchy;
    }

    public void setCaption(String caption)
    {
        // Any caption that isNotEmpty rejects restores the hierarchy name as the caption.
        if (CdStringUtils.isNotEmpty(caption)) {
            this.caption = caption;
        } else {
            this.caption = name;
        }
    }
}
