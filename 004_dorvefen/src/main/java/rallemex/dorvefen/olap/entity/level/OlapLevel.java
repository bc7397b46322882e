/*
 * Models one level of an OLAP hierarchy: its depth, ordering and uniqueness settings, declared
 * member properties and attribute hierarchies, and the links to the levels above and below it.
 * Member storage, key and name indexes, statistics and cardinality are delegated to a data handler
 * that the owning hierarchy creates for this level during construction. Member iteration either
 * walks the All member's children filtered to this level or navigates forward from the hierarchy's
 * first member for the level. MDX identifiers are resolved by finding a first member in this level
 * and then descending child by child. Ranges, positions and reporting metadata are all built on
 * that iteration.
 */
package rallemex.dorvefen.olap.entity.level;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdActionStoppable;
import rallemex.common.collection.CdVisitor;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContextMode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.collection.IOlapIteratorFilter;
import rallemex.dorvefen.collection.OlapAbstractIteratorFilter;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapFilterIterator;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.enums.OlapMemberNotKeyOrder;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.enums.OlapMemberOrderKind;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierKeyPart;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierNamePart;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.member.OlapLevelForwardNavigator;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.result.model.IResLevel;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.olap.schema.stats.OlapLevelStats;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Equality is by identity, so two level objects are never equal just because their names or depths
 * match.
 */
public class OlapLevel extends OlapNonScalarAbstractEntity implements IResLevel, OlapNameIdentifiableEntity {

  /**
   * OLAP Entity friendly name
   */
  public static final String FRIENDLY_NAME = "level";

  /**
   * Owning hierarchy; it supplies the data handler, the unique-name prefix and, through its
   * dimension, the schema.
   */
  private final OlapHierarchy hierarchy;
  /**
   * Raw creation name; display and unique names go through an OlapNameContext, but toMdxString
   * uses this value directly.
   */
  private final String name;
  @Nullable
  private final OlapLevelType type;
  /**
   * Zero for the All level; setPreviousLevel and setNextLevel require neighbouring levels to
   * differ from this by exactly one.
   */
  private final int depth;
  private final boolean isAll;
  private final OlapMemberOrderByType orderBy;
  private final OlapMemberOrderKind orderKind;
  private final boolean namesUnique;
  private final boolean checkNamesUnique;
  private final boolean keysUnique;
  private final boolean nameUniqueInParent;
  private final boolean checkNameUniqueInParent;
  private final boolean factIndexing;
  /**
   * Declared member properties, kept without duplicates by addMemberProperty and returned in
   * insertion order.
   */
  private final List<OlapUserDefinedMemberProperty> memberProperties = new ArrayList<>();
  /**
   * Per-level member store, obtained once from the hierarchy in the constructor and used for every
   * key, name and index lookup.
   */
  private final IOlapMemoryLevelMember dataHandler;
  /**
   * Used by isKeysUnique to treat the deepest level of a base hierarchy in a fact-indexed
   * dimension as key-unique.
   */
  private final boolean isLastLevel;
  private final List<OlapBuilderInputType> definedKeyTypes;
  @Nullable
  private final OlapMemberNotKeyOrder orderNoKey;
  private final boolean isNameColSameAsKeyCol;
  @Nullable
  private OlapLevel previous;
  @Nullable
  private OlapLevel next;
  /**
   * Lazily cached unique name; filled on the first call whose name context has no replacement
   * unique name for this level.
   */
  private String uniqueName;
  /**
   * Counts every member accepted by addMember, including the unknown member; isEmpty and the
   * unfiltered getMemberCount read it.
   */
  private int memberCount;
  @Nullable
  private OlapLevel hollowLevel;
  private OlapMember unknownMember;
  private final boolean doNotValidateEmptyLevel;
  private final String missingAttributeMemberName;
  /**
   * Minus one means no index has been assigned; the constructor may assign one during incremental
   * load, otherwise setUniqueIndex does.
   */
  private int uniqueIndex = -1;
  /**
   * Names of the attribute definitions declared on this level, matched against hierarchy names in
   * getMatchingAttributeLevel.
   */
  private final HashSet<String> attributeHierarchies;

  private static final Set<String> IC3_GEO_PROPERTY_NAMES_LC = new HashSet<>(
    Arrays.asList("@Ic3Lat".toLowerCase(), "@Ic3Long".toLowerCase(), "@Ic3iso2".toLowerCase())
                                                                            );

  /**
   * Builds a level from a builder definition; isNameUniqueInLevel and isNameUniqueInParent are
   * each passed twice, so the check flags always equal the uniqueness flags here.
   */
  public OlapLevel(OlapHierarchy hierarchy, int depth, IOlapBuilderHierarchyLevelDef levelDef, boolean isLastLevel) {
    this(null,
         hierarchy,
         levelDef.getName(),
         depth,
         levelDef.getLevelType(),
         false,
         levelDef.getOrderMembersByType(),
         levelDef.getOrderKind(),
         levelDef.getOrderNoKey(),
         levelDef.isKeyUniqueInLevel(),
         levelDef.isNameUniqueInLevel(),
         levelDef.isNameUniqueInParent(),
         levelDef.isNameUniqueInLevel(),
         levelDef.isNameUniqueInParent(),
         levelDef.isFactIndexing(),
         levelDef.isDoNotValidateEmptyLevel(),
         levelDef.isNameSameAsKey(),
         levelDef.getKeyTypes(),
         isLastLevel,
         levelDef.getAttributes(),
         levelDef.getMissingAttributeMemberName()
        );
  }

  /**
   * Shorthand without a building mode, so the incremental-load index assignment in the main
   * constructor never happens for levels built this way.
   */
  public OlapLevel(OlapHierarchy hierarchy,
                   String name,
                   int depth,
                   OlapMemberOrderByType orderBy,
                   @Nullable OlapMemberOrderKind orderKind,
                   boolean keysUnique,
                   boolean namesUnique,
                   boolean nameUniqueInParent) {
    this(null, hierarchy, name, depth, orderBy, orderKind, keysUnique, namesUnique, nameUniqueInParent);
  }

  /**
   * Leaves type unset, isAll false, the name-check, fact-indexing and empty-level flags false, and
   * key types, attribute definitions and the missing-attribute name null.
   */
  public OlapLevel(@Nullable OlapBuilderContextMode buildingMode,
                   OlapHierarchy hierarchy,
                   String name,
                   int depth,
                   OlapMemberOrderByType orderBy,
                   @Nullable OlapMemberOrderKind orderKind,
                   boolean keysUnique,
                   boolean namesUnique,
                   boolean nameUniqueInParent
                  ) {
    this(buildingMode,
         hierarchy,
         name,
         depth,
         null,
         false,
         orderBy,
         orderKind,
         null,
         keysUnique,
         namesUnique,
         nameUniqueInParent,
         false,
         false,
         false,
         false,
         false,
         null,
         false,
         null,
         null
        );
  }

  /**
   * Used for levels with an explicit level type and All flag; ordering is fixed to
   * OlapMemberOrderByType.NONE with the default order kind.
   */
  public OlapLevel(OlapHierarchy hierarchy,
                   String name,
                   int depth,
                   OlapLevelType type,
                   boolean isAll,
                   boolean keysUnique,
                   boolean namesUnique,
                   boolean nameUniqueInParent) {
    this(null,
         hierarchy,
         name,
         depth,
         type,
         isAll,
         OlapMemberOrderByType.NONE,
         null,
         null,
         keysUnique,
         namesUnique,
         nameUniqueInParent,
         false,
         false,
         false,
         false,
         false,
         null,
         false,
         null,
         null
        );
  }

  /**
   * Main constructor that every other constructor delegates to; null arguments for ordering and
   * key types are replaced by defaults so the getters never return null for them.
   */
  public OlapLevel(@Nullable OlapBuilderContextMode buildingMode,
                   OlapHierarchy hierarchy,
                   String name,
                   int depth,
                   @Nullable OlapLevelType type,
                   boolean isAll,
                   OlapMemberOrderByType orderBy,
                   @Nullable OlapMemberOrderKind orderKind,
                   @Nullable OlapMemberNotKeyOrder orderNoKey,
                   boolean keysUnique,
                   boolean namesUnique,
                   boolean nameUniqueInParent,
                   boolean checkNamesUnique,
                   boolean checkNameUniqueInParent,
                   boolean isFactIndexing,
                   boolean doNotValidateEmptyLevel,
                   boolean nameSameAsKey,
                   @Nullable List<OlapBuilderInputType> keyTypes,
                   boolean isLastLevel,
                   @Nullable List<IOlapBuilderAttributeDef> attributeDefs,
                   @Nullable String missingAttributeMemberName) {
    isNameColSameAsKeyCol = nameSameAsKey;
    // An empty list rather than null keeps getDefinedKeyTypes and getKeyForReportingMetaInfo free
    // of null checks; a null keyTypes yields "[]" in the reporting JSON.
    definedKeyTypes = keyTypes == null ? Collections.emptyList() : keyTypes;
    this.isLastLevel = isLastLevel;
    this.hierarchy = hierarchy;
    this.depth = depth;
    this.isAll = isAll;
    this.name = name;
    this.type = type;
    this.factIndexing = isFactIndexing;
    this.orderBy = orderBy == null ? OlapMemberOrderByType.NONE : orderBy;
    // A missing order kind falls back to ASC via getDefaultOrderKind.
    this.orderKind = orderKind == null ? getDefaultOrderKind() : orderKind;
    this.orderNoKey = orderNoKey;
    this.keysUnique = keysUnique;
    this.namesUnique = namesUnique;
    this.nameUniqueInParent = nameUniqueInParent;
    // The hierarchy receives this level when creating the handler; hierarchy, depth, name, type
    // and the ordering and uniqueness settings are already assigned at that point.
    this.dataHandler = hierarchy.getOrCreateDataHandler(this);
    this.checkNamesUnique = checkNamesUnique;
    this.checkNameUniqueInParent = checkNameUniqueInParent;
    this.doNotValidateEmptyLevel = doNotValidateEmptyLevel;
    this.missingAttributeMemberName = missingAttributeMemberName;
    this.attributeHierarchies = new HashSet<>();
    if (attributeDefs != null) {
      // Only attribute names are kept; the definitions themselves are not stored.
      attributeDefs.forEach(a -> this.attributeHierarchies.add(a.getName()));
    }
    // During incremental load, a level at depth 2 or deeper takes the schema's next level index
    // only when the level at depth minus one already has an index; for example, if depth 1 holds
    // index 4, a new depth-2 level takes the schema's next value, while one under an unindexed
    // parent keeps minus one.
    if (OlapBuilderContextMode.INCR_LOAD == buildingMode && depth > 1) {
      OlapLevel parentLevel = hierarchy.getLevelAtDepth(depth - 1);
      if (parentLevel != null) {
        int index = parentLevel.getUniqueIndex();
        if (index != -1) {
          OlapSchema schema = hierarchy.getSchema();
          uniqueIndex = schema.getNextLevelIndexAndIncrement();
        }
      }
    }
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.LEVEL;
  }

  public int getUniqueIndex() {
    return uniqueIndex;
  }

  public void setUniqueIndex(int uniqueIndex) {
    this.uniqueIndex = uniqueIndex;
  }

  public static OlapMemberOrderKind getDefaultOrderKind() {
    return OlapMemberOrderKind.ASC;
  }

  /**
   * Builds the depth-0 All level with no level type and every uniqueness flag set, since it holds
   * at most the single All member.
   */
  public static OlapLevel createAllLevel(OlapHierarchy hierarchy, String allLevelName) {
    return new OlapLevel(hierarchy, allLevelName, 0, null, true, true, true, true);
  }

  /**
   * @param tupleFilter Filter applied when iterating the level members.
   * @param from        The starting member or null if the range includes all members preceding `to`.
   * @param to          The ending member or null if the range includes all members following `from`.
   * @return The range between the two specified members or `OlapNullEntity.INSTANCE' if both arguments are null.
   */
  public static OlapEntity range(@Nullable OlapMemberFilter tupleFilter,
                                 @Nullable OlapMember from,
                                 @Nullable OlapMember to) {
    // With no bounds there is nothing to range over, so the null entity is returned instead of
    // raising the exception createMemberRange would throw.
    if (from == null && to == null) {
      return OlapNullEntity.INSTANCE;
    }
    // The level is taken from whichever bound is present; when both are given, from decides and
    // createMemberRange then checks that to belongs to the same level.
    if (from == null) {
      OlapLevel level = to.getLevel();
      return level.createMemberRange(tupleFilter, from, to);
    }
    OlapLevel level = from.getLevel();
    return level.createMemberRange(tupleFilter, from, to);
  }

  @Nullable
  public OlapLevelType getLevelType() {
    return type;
  }

  public OlapMemberOrderByType getOrderBy() {
    return orderBy;
  }

  /**
   * The property is registered with the schema's property manager on every call, even when this
   * level already lists it, while the local list keeps one entry per property.
   */
  public void addMemberProperty(OlapNameContext nameContext, OlapUserDefinedMemberProperty property) {
    final OlapMemberPropertyManager propertyManager = getDimension().getSchema().getMemberPropertyManager();
    propertyManager.registerUserDefinedProperty(nameContext, property);
    if (!memberProperties.contains(property)) {
      memberProperties.add(property);
    }
  }

  /**
   * Without a filter the internal list itself is returned; with one, a new list holds only the
   * properties the filter accepts for this level.
   */
  public List<OlapUserDefinedMemberProperty> getMemberProperties(@Nullable OlapMemberFilter memberFilter) {
    return memberFilter == null
           ? memberProperties
           : memberProperties.stream()
             .filter(p -> memberFilter.isAccepting(p, this))
             .collect(Collectors.toList());
  }

  public boolean isNamesUniqueFlag() {
    return this.namesUnique;
  }

  public boolean isKeysUniqueFlag() {
    return this.keysUnique;
  }

  public boolean isNameUniqueInParent() {
    return this.nameUniqueInParent;
  }

  public void validateConsistency(OlapBuilderErrorManager errorManager) {
    validateEmptyLevel(errorManager);
  }

  private void validateEmptyLevel(OlapBuilderErrorManager errorManager) {
  }

  @Override
  public String getName(OlapNameContext nameContext) {
    return nameContext.getLevelName(this, this.name);
  }

  public String getNameX() {
    return getName(OlapNameContext.DEFAULT_VALUES);
  }

  /**
   * A context that supplies a replacement unique name bypasses the cache; otherwise the first
   * computed name is cached and reused for every later context.
   */
  @Override
  public String getUniqueName(OlapNameContext nameContext) {
    if (nameContext.hasNewUniqueName(this)) {
      return createUniqueName(nameContext);
    }
    if (uniqueName == null) {
      uniqueName = createUniqueName(nameContext);
    }
    return uniqueName;
  }

  public void appendUniqueNameForMember(StringBuilder builder, OlapNameContext nameContext) {
    builder.append(getUniqueName(nameContext));
  }

  /**
   * Measures levels share the hierarchy's unique name; other levels append their escaped name, so
   * a level named City in hierarchy [Geo] yields [Geo].[City].
   */
  private String createUniqueName(OlapNameContext nameContext) {
    if (hierarchy.isMeasures()) {
      return this.hierarchy.getUniqueName(nameContext);
    }
    return getHierarchy().getUniqueName(nameContext) + ".[" + CdMdxUtils.escape(getName(nameContext)) + "]";
  }

  /**
   * A localized caption is tried first, with the All level using its own lookup; an empty result
   * falls back to the context name.
   */
  @Override
  public String getCaption(Locale locale, OlapNameContext nameContext) {
    OlapSchema schema = getDimension().getSchema();
    OlapSchemaLocalization localization = schema.getLocalization();
    String caption;
    if (isAll()) {
      caption = localization.getAllLevelCaption(locale, this);
    } else {
      caption = localization.getLevelCaption(locale, this);
    }
    if (CdStringUtils.isEmpty(caption)) {
      caption = getName(nameContext);
    }
    return caption;
  }

  @Override
  public boolean isAllMember() {
    return false;
  }

  public boolean isAll() {
    return isAll;
  }

  public OlapDimension getDimension() {
    return getHierarchy().getDimension();
  }

  public OlapHierarchy getHierarchy() {
    return hierarchy;
  }

  /**
   * A null iterator means the level has no first member, and an empty set is returned instead.
   */
  public OlapTupleSet<OlapMember> getMembers(@Nullable OlapMemberFilter tupleFilter) {
    OlapIterator<OlapMember> forwardNavigator = getLevelMemberIterator(tupleFilter);
    if (forwardNavigator == null) {
      return OlapSetFactory.empty();
    }
    return OlapSetFactory.instance(forwardNavigator);
  }

  /**
   * Linear scan over the (filtered) level members.
   */
  public int getMemberPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember member) {
    // Counts only members the filter accepts, so with members A, B, C and B rejected, C is at
    // position 1; a member not found raises a programming exception rather than returning a
    // sentinel.
    int position = 0;
    OlapIterator<OlapMember> members = getLevelMemberIterator(tupleFilter);
    if (members != null) {
      members.reset();
      OlapMember nextMember;
      while ((nextMember = members.next()) != null) {
        if (tupleFilter == null || tupleFilter.isAccepting(nextMember)) {
          if (OlapMember.equal(nextMember, member)) {
            return position;
          }
          ++position;
        }
      }
    }

    throw new CdProgrammingException("Missing member '" + ONames.uname4Log(member) + "' in '" + this + "'");
  }

  /**
   * For the level just below the All level, members are taken from the All member's children,
   * keeping only those on this level; other levels start at the hierarchy's first member for this
   * level and navigate forward, and a null return means that first member is missing.
   */
  private OlapIterator<OlapMember> getLevelMemberIterator(@Nullable OlapMemberFilter tupleFilter) {
    OlapLevel previousLevel = getPreviousLevel();
    OlapMember allMember = getHierarchy().getAllMember();
    if (allMember != null && previousLevel == allMember.getLevel()) {
      return new OlapFilterIterator<>(allMember.getChildren(tupleFilter), new OlapMatchLevelFilter(this));
    }
    OlapMember first = getHierarchy().getFirstMemberForLevel(tupleFilter, this);
    if (first == null) {
      return null;
    }
    return new OlapLevelForwardNavigator(tupleFilter, first, true);
  }

  /**
   * Rejects members from another hierarchy or level, an All member on a non-All level or the
   * reverse, and a parentless non-All member on a level that is neither depth 0 nor the All level.
   */
  public OlapMember addMember(OlapMember member, boolean isUnknown) {
    if (member.getHierarchy() != getHierarchy()) {
      throw new CdProgrammingException("Member inconsistency (1).");
    }
    if (member.getLevel() != this) {
      throw new CdProgrammingException("Member inconsistency (2).");
    }
    if (isAll() ^ member.isAll()) {
      throw new CdProgrammingException("Member inconsistency (3).");
    }
    if (!member.isAll() && member.getParent() == null && this.depth != 0 && !isAll()) {
      throw new CdProgrammingException("Member inconsistency. [" + member + "]");
    }
    // Parentless members are registered as hierarchy roots, which covers the All member and
    // members of a top level.
    if (member.getParent() == null) {
      member.getHierarchy().addRootMember(member);
    }
    if (isUnknown) {
      setUnknownMember(member);
    }
    this.memberCount++;
    return member;
  }

  public void setUnknownMember(OlapMember member) {
    this.unknownMember = member;
  }

  public boolean isEmpty() {
    return this.memberCount == 0;
  }

  public int getMemberCount() {
    return this.memberCount;
  }

  /**
   * The All level counts 1 when the All member exists and passes the filter, else 0; other levels
   * ask the data handler for the filtered XMLA cardinality.
   */
  public int getMemberCount(@Nullable OlapMemberFilter filter) {
    if (this.isAll) {
      OlapMember all = getHierarchy().getAllMember();
      if (all != null && (filter == null || filter.isAccepting(all))) {
        return 1;
      }
      return 0;
    }
    return getXmlaCardinality(filter);
  }

  @Override
  public int getDepth() {
    return this.depth;
  }

  public int getLevelNumber() {
    return this.depth;
  }

  @Nullable
  public OlapLevel getPreviousLevel() {
    return previous;
  }

  /**
   * The previous level must sit exactly one depth above, so a depth-2 level accepts only a depth-1
   * level; the argument is returned to allow chaining.
   */
  public OlapLevel setPreviousLevel(OlapLevel level) {
    if (this.depth != level.depth + 1) {
      throw new CdProgrammingException("Level [" + this.depth + "/" + level.depth + "] inconsistency.");
    }
    this.previous = level;
    return level;
  }

  @Nullable
  public OlapLevel getNextLevel() {
    return next;
  }

  /**
   * The next level must sit exactly one depth below, so a depth-1 level accepts only a depth-2
   * level.
   */
  public OlapLevel setNextLevel(OlapLevel level) {
    if (this.depth != level.depth - 1) {
      throw new CdProgrammingException("Level [" + this.depth + "/" + level.depth + "] inconsistency.");
    }
    this.next = level;
    return level;
  }

  public boolean isLast() {
    return this.next == null;
  }

  public void clearNextLevel() {
    this.next = null;
  }

  @Override
  protected OlapTupleSet<?> toSet_(IOlapPrepareContext context) {
    if (context.isConstrained()) {
      return (OlapTupleSet<?>) context.onConstrainedViolation();
    }
    return getMembers(context.getMemberFilter());
  }

  @Override
  public boolean isToSetApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public boolean isScoping(OlapMember member) {
    return member.getLevel().equals(this);
  }

  @Override
  public boolean isScoping(OlapHierarchy hierarchy) {
    return hierarchy.equals(getHierarchy());
  }

  /**
   * Resolves a multi-part identifier: the first part selects a member of this level, and each
   * later part selects a child of the previous result through the permission filter. For a
   * three-part id, two child lookups follow, and any miss yields the null entity instead of a
   * partial match.
   */
  public OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext,
                                                         IOlapDimensionsPermission permissions,
                                                         OlapEntityIdentifier id) {
    OlapNonScalarEntity firstMember = lookupFirstMember(nameContext, permissions, id);
    if (firstMember.isMdxNull()) {
      return firstMember;
    }
    OlapMember member = (OlapMember) firstMember;
    if (id.getPartCount() == 1) {
      return member;
    }
    OlapMemberFilter permissionsFilter = permissions.getMemberFilter();
    boolean ok = true;
    for (int idx = 1; idx < id.getPartCount(); ++idx) {
      OlapEntityIdentifierPart nextPart = id.getPart(idx);
      OlapMember child = member.lookupChildByMdxIdentifier(
        nameContext,
        permissionsFilter,
        m -> nextPart.isIdentifying(nameContext, m));
      if (child == null) {
        ok = false;
        break;
      }
      member = child;
    }
    if (ok) {
      return member;
    }
    return OlapNullEntity.INSTANCE;
  }

  /**
   * Cases are tried in order: an empty id throws, an All part matches only on the All level, the
   * All level accepts only a part that identifies the All member, measures are scanned, and other
   * levels use the key or name index depending on the part kind.
   */
  private OlapNonScalarEntity lookupFirstMember(OlapNameContext nameContext, IOlapDimensionsPermission permissions, OlapEntityIdentifier id) {
    if (id.getPartCount() == 0) {
      throw new CdProgrammingException("MDX entity lookup inconsistency.");
    }
    OlapEntityIdentifierPart id0 = id.getFirstPart();
    if (id0.isAll()) {
      OlapHierarchy hierarchy = getHierarchy();
      OlapMember allMember = hierarchy.getAllMember();
      if (allMember == null) {
        return OlapNullEntity.INSTANCE;
      }
      return this.isAll ? allMember : OlapNullEntity.INSTANCE;
    }
    if (this.isAll()) {
      OlapHierarchy hierarchy = getHierarchy();
      OlapMember allMember = hierarchy.getAllMember();
      if (allMember == null) {
        return OlapNullEntity.INSTANCE;
      }
      return id0.isIdentifying(nameContext, allMember) ? allMember : OlapNullEntity.INSTANCE;
    }
    if (this.hierarchy.isMeasures()) {
      return lookupFirstMemberWithIteration(nameContext, permissions, id0);
    }
    // isKey decides which subtype the part is, and the called method casts to that subtype.
    return id0.isKey()
           ? lookupFirstMemberByKey(permissions, id0)
           : lookupFirstMemberByName(permissions, id0);
  }

  /**
   * Measures are matched by a linear scan over the permitted members, testing each with the
   * identifier part in the given name context.
   */
  private OlapNonScalarEntity lookupFirstMemberWithIteration(
    OlapNameContext nameContext, IOlapDimensionsPermission permissions, OlapEntityIdentifierPart id) {
    OlapIterator<OlapMember> iterator = getMembers(permissions.getMemberFilter())
      .getIterator(false);
    if (iterator == null) {
      return OlapNullEntity.INSTANCE;
    }
    iterator.reset();
    OlapMember member;
    while ((member = iterator.next()) != null) {
      if (id.isIdentifying(nameContext, member)) {
        return member;
      }
    }
    return OlapNullEntity.INSTANCE;
  }

  /**
   * The one-element array carries the match out of the lambda; the visitor returns false to stop
   * at the first member the permission filter accepts and true to keep looking.
   */
  private OlapNonScalarEntity lookupFirstMemberByKey(IOlapDimensionsPermission permissions, OlapEntityIdentifierPart id) {
    OlapEntityIdentifierKeyPart key = (OlapEntityIdentifierKeyPart) id;
    OlapMemberFilter permissionsFilter = permissions.getMemberFilter();
    OlapMember[] member = new OlapMember[1];
    this.dataHandler.forEachMatchingKeyValue(key, value -> {
      OlapMember olapMember = value;
      if (permissionsFilter == null || permissionsFilter.isAccepting(olapMember)) {
        member[0] = olapMember;
        return false;
      }
      return true;
    });
    if (member[0] == null) {
      return OlapNullEntity.INSTANCE;
    }
    return member[0];
  }

  private OlapNonScalarEntity lookupFirstMemberByName(IOlapDimensionsPermission permissions, OlapEntityIdentifierPart id) {
    OlapEntityIdentifierNamePart name = (OlapEntityIdentifierNamePart) id;
    OlapMemberFilter permissionsFilter = permissions.getMemberFilter();
    OlapMember[] member = new OlapMember[1];
    // Name matching ignores case; the first member accepted by the permission filter wins, as in
    // the key lookup.
    this.dataHandler.forEachMatchingNameIgnoreCase(name.getName(), value -> {
      OlapMember olapMember = value;
      if (permissionsFilter == null || permissionsFilter.isAccepting(olapMember)) {
        member[0] = olapMember;
        return false;
      }
      return true;
    });
    if (member[0] == null) {
      return OlapNullEntity.INSTANCE;
    }
    return member[0];
  }

  /**
   * @param tupleFilter applied on the 'getMembers()' iteration, but not on 'from' and 'to' members
   */
  public OlapTupleSet createMemberRange(@Nullable OlapMemberFilter tupleFilter,
                                        @Nullable OlapMember from,
                                        @Nullable OlapMember to) {
    // At least one bound is required, and every given bound must belong to this level; the range
    // is then cut from the filtered member set, so with members A, B, C, D a range from B to D
    // covers B, C, D when all are accepted.
    if (from == null && to == null) {
      throw new CdProgrammingException("Range [NULL:NULL] error : from/to level/hierarchy '" + this + "'.");
    }
    if (from != null && !equals(from.getLevel())) {
      throw new CdProgrammingException(
        "Range '"
        + from
        + "' : '"
        + (to == null ? "NULL" : to)
        + "' error : from/to level/hierarchy '"
        + this
        + "' mismatch.");
    }
    if (to != null && !equals(to.getLevel())) {
      throw new CdProgrammingException(
        "Range '"
        + (from == null ? "[NULL]" : from)
        + "' : '"
        + to
        + "' error : from/to level/hierarchy '"
        + this
        + "' mismatch.");
    }
    if (from != null && to != null && !from.getLevel().equals(to.getLevel())) {
      throw new CdProgrammingException(
        "Range '"
        + from
        + "' : '"
        + to
        + "' error : from/to level/hierarchy '"
        + from.getLevel()
        + "' : '"
        + to.getLevel()
        + "' mismatch.");
    }
    OlapTupleSet<OlapMember> xmembers = getMembers(tupleFilter);
    return xmembers.range(from, to);
  }

  @Nullable
  public OlapMember unfilteredLookupMemberByName(OlapNameContext nameContext, String name) {
    // Unfiltered linear scan comparing names case-insensitively in the given context, unlike
    // lookupMemberByName, which uses the data handler's name index.
    OlapIterator<OlapMember> iterator = getLevelMemberIterator(null);
    if (iterator == null) {
      return null;
    }
    iterator.reset();
    OlapMember member;
    while ((member = iterator.next()) != null) {
      if (OlapCaseInsensitiveName.equals(member.getName(nameContext), name)) {
        return member;
      }
    }
    return null;
  }

  /**
   * Case-sensitive exact match on the property name; the first match in declaration order is
   * returned.
   */
  @Nullable
  public OlapUserDefinedMemberProperty lookupPropertyByName(String name) {
    for (OlapUserDefinedMemberProperty memberProperty : this.memberProperties) {
      if (memberProperty.getName().equals(name)) {
        return memberProperty;
      }
    }
    return null;
  }

  public boolean checkNamesUniqueInLevel() {
    return checkNamesUnique;
  }

  public boolean checkNameUniqueInParent() {
    return checkNameUniqueInParent;
  }

  public IOlapMemoryLevelMember getDataHandler() {
    return dataHandler;
  }

  public boolean isTerminal() {
    return this.next == null;
  }

  /**
   * Final identity equality and identity hash keep levels usable as map keys and let scoping
   * checks compare by reference.
   */
  @Override
  public final boolean equals(Object obj) {
    return this == obj;
  }

  @Override
  public final int hashCode() {
    return System.identityHashCode(this);
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) {
    String hierarchyStr = getHierarchy().toMdxString(nameContext, truncate, maxSize);
    return hierarchyStr + ".[" + CdMdxUtils.escape(this.name) + "]";
  }

  @Override
  public OlapEntityType getEntityType() {
    return OlapEntityType.LEVEL;
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public String toString() {
    return ONames.uname4Log(this) + (this.isAll ? "(all)" : "");
  }

  public OlapMemberOrderKind getOrderKind() {
    return orderKind;
  }

  @Nullable
  public OlapMemberNotKeyOrder getOrderNoKey() {
    return orderNoKey;
  }

  /**
   * True only for key ordering with a descending order kind; name or other orderings never
   * qualify.
   */
  public boolean isOrderKeyAndDecOrder() {
    return this.orderKind.isDec()
           && this.orderBy == OlapMemberOrderByType.BY_KEY;
  }

  public @Nullable OlapMember lookupMemberByKeyValue(Object memberKeyValue) {
    return this.dataHandler.lookupMemberByKeyValue(memberKeyValue);
  }

  public void forEachMatchingKeyValue(@Nullable final IOlapEvaluationExceptionContext context,
                                      final Object memberKeyValue,
                                      final CdVisitor<OlapMember> visitor) {
    this.dataHandler.forEachMatchingKeyValue(context, memberKeyValue, visitor);
  }

  @Nullable
  public OlapMember lookupMemberByName(String memberName) {
    return this.dataHandler.lookupMemberByNameIgnoreCase(memberName);
  }

  final public OlapMember getMemberAtDataIdx(int dataIdx) {
    return this.dataHandler.getMember(dataIdx);
  }

  @Nullable
  public OlapBuilderInputType[] getMemberKeyType() {
    return this.dataHandler.getKeyType();
  }

  public boolean isFactIndexing() {
    return this.factIndexing;
  }

  public String getCreationName() {
    return this.name;
  }

  @Nullable
  public Object getKeyForCompare(Object keyValue) {
    return this.dataHandler.getKeyValueForCompare(keyValue);
  }

  public OlapLevelStats createStats() {
    return this.dataHandler.createStats();
  }

  public OlapLevelStats createIncrLoadStats() {
    return this.dataHandler.createIncrLoadStats();
  }

  public int getXmlaCardinality(@Nullable OlapMemberFilter tupleFilter) {
    return dataHandler.getXmlaCardinality(tupleFilter);
  }

  @Nullable
  public OlapLevel getHollowLevel() {
    return hollowLevel;
  }

  public void setHollowLevel(OlapLevel hollowLevel) {
    this.hollowLevel = hollowLevel;
  }

  public boolean isHollow() {
    return this.hollowLevel != null;
  }

  public void forEachMember(CdAction<OlapMember> action) {
    this.dataHandler.forEachMember(action);
  }

  public boolean forEachMemberStoppable(CdActionStoppable<OlapMember> action) {
    return this.dataHandler.forEachMemberStoppable(action);
  }

  @Nullable
  public OlapMember createdUnknownMember() {
    return unknownMember;
  }

  @Override
  public String toStringForDebugger() {
    return getUniqueName(OlapNameContext.DEFAULT_VALUES);
  }

  public boolean isKeyType(Class<?> localDateClass) {
    return this.dataHandler.isKeyType(localDateClass);
  }

  public boolean isNameColSameAsKeyCol() {
    return isNameColSameAsKeyCol;
  }

  public List<OlapBuilderInputType> getDefinedKeyTypes() {
    return definedKeyTypes;
  }

  /**
   * Key uniqueness can also be derived: the last level of a base hierarchy in a fact-indexed
   * dimension counts as key-unique even when the flag is false.
   */
  public boolean isKeysUnique() {
    return keysUnique || (isLastLevel && getHierarchy().isBase() && getDimension().isFactIndexing());
  }

  public boolean isMembersAllMembers() {
    return this.hierarchy.isMembersAllMembers();
  }

  /**
   * Builds a JSON array of key type enum names, so types X and Y give ["X","Y"] and an empty list
   * gives [].
   */
  public String getKeyForReportingMetaInfo() {
    String json = definedKeyTypes.stream().map(k -> "\"" + k.name() + "\"").collect(Collectors.joining(","));
    return "[" + json + "]";
  }

  /**
   * Builds a JSON array of property names in declaration order, with commas only between entries;
   * no properties gives [].
   */
  public String getMemberPropertiesForReportingMetaInfo() {
    StringBuilder json = new StringBuilder();
    json.append("[");
    boolean comma = false;
    for (OlapUserDefinedMemberProperty property : memberProperties) {
      if (comma) {
        json.append(",");
      }
      json.append("\"").append(property.getName()).append("\"");
      comma = true;
    }
    json.append("]");
    return json.toString();
  }

  /**
   * Walks from this level upward through previous links and returns the first level declaring an
   * attribute named like the hierarchy; for example, if only depth 1 declares it, a depth-3 level
   * returns the depth-1 level, and null when none does.
   */
  @Nullable
  public OlapLevel getMatchingAttributeLevel(OlapHierarchy hierarchy) {
    String hierarchyName = hierarchy.getNameX();
    OlapLevel current = this;
    do {
      if (current.attributeHierarchies.contains(hierarchyName)) {
        return current;
      }
      current = current.previous;
    } while (current != null);
    return null;
  }

  public boolean hasOneRelationWithBase(OlapHierarchy hierarchy) {
    return this.getDataHandler().hasOneRelationWithBase(hierarchy);
  }

  public void forEachAttribute(Consumer<? super String> action) {
    this.attributeHierarchies.forEach(action);
  }

  public void forEachProperty(Consumer<? super OlapUserDefinedMemberProperty> action) {
    this.memberProperties.forEach(action);
  }

  public String getMissingAttributeMemberName() {
    return missingAttributeMemberName;
  }

  @Nullable
  public OlapHierarchy getAttributeHierarchy(String propertyName) {
    return this.getDataHandler().getAttributeHierarchy(propertyName);
  }

  public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy() {
    return this.getDimension().membersUpperLowerCaseStrategy();
  }

  public boolean isStringKeyUpperCase() {
    return this.dataHandler.isStringKeyUpperCase();
  }

  /**
   * Keeps only members whose level is the given level by reference, which getLevelMemberIterator
   * uses to drop All-member children from other levels.
   */
  private static class OlapMatchLevelFilter extends OlapAbstractIteratorFilter<OlapMember> {

    private final OlapLevel level;

    public OlapMatchLevelFilter(OlapLevel level) {
      this.level = level;
    }

    @Override
    public boolean accept(OlapMember o) {
      return o.getLevel() == this.level;
    }

    /**
     * The filter holds only an immutable level reference, so the same instance is shared instead
     * of copied.
     */
    @Override
    public IOlapIteratorFilter<OlapMember> newInstance() {
      return this;
    }
  }
}
