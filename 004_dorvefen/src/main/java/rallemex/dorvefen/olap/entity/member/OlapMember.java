package rallemex.dorvefen.olap.entity.member;

import rallemex.common.collection.CdAction;
import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.IOlapEntityWithChildren;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.entity.OlapKeyIdentifiable;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.OlapScalarEntityFactory;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapDimensionality;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.result.model.IResMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapTruncatedString;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * A member of a hierarchy (and a tuple of one member). Its name, key and properties are kept by
 * the data handler of its level unless the subclass keeps them itself (useDataHandler() false).
 * The children handling is left to the subclasses.
 */
public abstract class OlapMember extends OlapTuple implements IResMember, OlapNameIdentifiableEntity, IOlapEntityWithChildren, OlapKeyIdentifiable {
  private static final long serialVersionUID = 1L;

  /**
   * Orders members by their position in the hierarchy tree.
   */
  public static final Comparator<OlapMember> RANK_COMPARATOR = (m1, m2) -> m1.getRank().compareTo(m2.getRank());

  /**
   * Orders members by their unique index within the hierarchy (i.e. creation order).
   */
  public static final Comparator<OlapMember> INDEX_COMPARATOR = Comparator.comparingInt(OlapMember::getUniqueHierarchyMemberIndex);

  private static long SHALLOW_SIZE_OF = -1;

  protected final OlapLevel level;

  /**
   * Index of the member within its hierarchy: it is the position of the member in the bitmaps of
   * the hierarchy.
   */
  protected final int uniqueHierarchyMemberIndex;

  /**
   * Index of the member in the data handler of its level; -1 when not stored there.
   */
  private int dataHandlerIdx;

  @Nullable
  private OlapMember parent;

  /**
   * Name, key and properties of the members not stored in the data handler.
   */
  @Nullable
  private String name;
  @Nullable
  private OlapMemberKey key;
  @Nullable
  private OlapMemberPropertiesValues propertiesValues;

  @Nullable
  private OlapBitmap baseMemberBitmap;

  protected OlapMember(@Nullable OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key) {
    this(context, level, parent, name, key, null);
  }

  protected OlapMember(@Nullable OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues propertiesValues) {
    this.level = level;
    this.uniqueHierarchyMemberIndex = level.getHierarchy().getNextUniqueMemberIndex();
    this.dataHandlerIdx = -1;
    if (useDataHandler()) {
      // any value but -1 tells the data handler that the member is indexed (and gets a bitmap)
      this.dataHandlerIdx = 0;
      this.dataHandlerIdx = level.getDataHandler().addIndex(this, name, key, propertiesValues, uniqueHierarchyMemberIndex, parent);
    }
    if (this.dataHandlerIdx == -1) {
      this.name = name;
      this.key = key;
      this.propertiesValues = propertiesValues;
    }
    if (needsBitmapAtOlapMemberLevel(level)) {
      this.baseMemberBitmap = OlapBitmapFactory.createBitmap();
      this.baseMemberBitmap.setBit(uniqueHierarchyMemberIndex);
    }
    setParent(parent);
    if (parent != null && wantsAddToParent()) {
      parent.addChild(context, this);
    }
  }

  // identity

  /**
   * Null safe member equality (members are unique within a schema, so identity is enough).
   */
  public static boolean equal(@Nullable OlapMember member1, @Nullable OlapMember member2) {
    return member1 == member2;
  }

  @Override
  public final boolean equals(Object obj) {
    return this == obj;
  }

  @Override
  public final int hashCode() {
    return System.identityHashCode(this);
  }

  public int getUniqueHierarchyMemberIndex() {
    return uniqueHierarchyMemberIndex;
  }

  public int getDataHandlerIdx() {
    return dataHandlerIdx;
  }

  /**
   * Index of the member within its level.
   */
  public int getUniqueLevelMemberIndex() {
    return dataHandlerIdx;
  }

  public int getTupleDimensionalityIndex() {
    return getHierarchy().getTupleDimensionalityIndex();
  }

  /**
   * Whether the name, key and properties are stored in the data handler of the level.
   */
  protected boolean useDataHandler() {
    return true;
  }

  protected long shallowSizeOf() {
    return (SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this)));
  }

  public long sizeOf() {
    long size = shallowSizeOf();
    if (baseMemberBitmap != null) {
      size += baseMemberBitmap.sizeOf();
    }
    return size;
  }

  // tuple of one member

  @Override
  public int getMemberCount() {
    return 1;
  }

  @Override
  public OlapMember getMember(int index) {
    if (index != 0) {
      throw new IndexOutOfBoundsException("member index " + index);
    }
    return this;
  }

  @Override
  public boolean isMember() {
    return true;
  }

  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return getHierarchy().getTupleDimensionality();
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.MEMBER;
  }

  @Override
  protected OlapTupleSet<?> toSet_(IOlapPrepareContext context) {
    return OlapSetFactory.singleton(this);
  }

  @Override
  public OlapMember toNullableMember(IOlapPrepareContext context) {
    return this;
  }

  @Override
  public boolean isToMemberApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public boolean isScoping(OlapMember member) {
    return member.getHierarchy().equals(getHierarchy());
  }

  @Override
  public boolean isScoping(OlapHierarchy hierarchy) {
    return hierarchy.equals(getHierarchy());
  }

  @Override
  public OlapEntityType getEntityType() {
    return OlapEntityType.OTHER;
  }

  // model

  @Override
  public OlapLevel getLevel() {
    return level;
  }

  @Override
  public OlapHierarchy getHierarchy() {
    return level.getHierarchy();
  }

  public OlapDimension getDimension() {
    return level.getDimension();
  }

  public OlapCube getCube() {
    return getDimension().getCube();
  }

  @Override
  @Nullable
  public OlapMember getParent() {
    return parent;
  }

  protected void setParent(@Nullable OlapMember parent) {
    this.parent = parent;
  }

  public boolean isAll() {
    return false;
  }

  /**
   * Whether the member stands for all the facts of its hierarchy: an 'All' member, or the one made
   * for the facts of a hierarchy without a real 'All' member.
   */
  public boolean isAllForFacts() {
    return isAll();
  }

  public boolean isMeasure() {
    return getHierarchy().isMeasures();
  }

  public boolean isCalculated() {
    return false;
  }

  public boolean isDefinedAtSelectStatementLevel() {
    return false;
  }

  public boolean isVisible() {
    return true;
  }

  public boolean isFilteredOut() {
    return false;
  }

  public boolean isCategoryMember() {
    return false;
  }

  public boolean isOtherCategory() {
    return false;
  }

  public boolean isDynamicCategory() {
    return false;
  }

  public OlapHierarchyScope getScope() {
    return getHierarchy().getScope();
  }

  /**
   * Sets up (lazy) the logic of the category members; nothing to do for the others.
   */
  public void touch() {
  }

  public void resetCategory() {
  }

  @Nullable
  public OlapSubCubeEntity getSubCube() {
    return null;
  }

  /**
   * Whether the facts of this member are indexed with the given dimensionality.
   */
  public boolean isIn4Facts(OlapDimensionality dimensionality) {
    return dimensionality.isIn(getDimension());
  }

  /**
   * Members that can not be dropped from compacted (cached) structures.
   */
  public boolean canNotBeCompacted() {
    return false;
  }

  /**
   * The member can not filter out any fact.
   */
  public boolean existAllways() {
    return isAll();
  }

  public boolean isForFactsSubCube() {
    return !isCalculated() && !isAll();
  }

  // names

  /**
   * The name as loaded (not localized, no name context).
   */
  @Override
  public String getNameX() {
    return getName(OlapNameContext.DEFAULT_VALUES);
  }

  @Nullable
  protected String getRawName() {
    return dataHandlerIdx == -1 ? name : level.getDataHandler().getName(dataHandlerIdx);
  }

  @Override
  public String getName(OlapNameContext nameContext) {
    return nameContext.getMemberName(this, getRawName());
  }

  @Override
  public String getUniqueName(OlapNameContext nameContext) {
    StringBuilder builder = new StringBuilder();
    appendUniqueName(builder, nameContext);
    return builder.toString();
  }

  /**
   * [level].&amp;[key] when the key identifies the member within its level, else the path of the
   * names from the root member.
   */
  protected void appendUniqueName(StringBuilder builder, OlapNameContext nameContext) {
    OlapMemberKey memberKey = getKey();
    if (!isAll() && !isMeasure() && !isCalculated() && memberKey != null && memberKey.isValueKey() && level.isKeysUnique()) {
      level.appendUniqueNameForMember(builder, nameContext);
      memberKey.appendUniqueName(builder);
    } else {
      appendUniqueNameWithoutKeys(builder, nameContext);
    }
  }

  private void appendUniqueNameWithoutKeys(StringBuilder builder, OlapNameContext nameContext) {
    OlapMember myParent = getParent();
    if (myParent != null && !isMeasure()) {
      myParent.appendUniqueNameWithoutKeys(builder, nameContext);
    } else {
      getHierarchy().doAppendUniqueNameForMember(builder, nameContext);
    }
    builder.append(".[").append(CdMdxUtils.escape(getName(nameContext))).append(']');
  }

  /**
   * The unique name made of the member names (even for a hierarchy whose unique names use keys).
   */
  public String getUniqueNameWithoutKeys(OlapNameContext nameContext) {
    StringBuilder builder = new StringBuilder();
    appendUniqueNameWithoutKeys(builder, nameContext);
    return builder.toString();
  }

  @Override
  public String getUniqueNameX() {
    return getUniqueName(OlapNameContext.DEFAULT_VALUES);
  }

  @Override
  public String getLevelNameX() {
    return level.getNameX();
  }

  @Override
  public String getHierarchyNameX() {
    return getHierarchy().getNameX();
  }

  @Override
  public String getDimensionNameX() {
    return getDimension().getNameX();
  }

  @Override
  public String getCaption(Locale locale, OlapNameContext nameContext) {
    String caption = doGetCaption(locale);
    if (CdStringUtils.isEmpty(caption)) {
      caption = getName(nameContext);
    }
    return caption;
  }

  /**
   * The localized caption; null when the schema does not define one.
   */
  @Nullable
  protected String doGetCaption(Locale locale) {
    OlapSchemaLocalization localization = getDimension().getSchema().getLocalization();
    return isAll() ? localization.getAllMemberCaption(locale, this) : localization.getMemberCaption(locale, this);
  }

  @Nullable
  public String getDisplayFolder(Locale locale, OlapNameContext nameContext) {
    OlapSchemaLocalization localization = getDimension().getSchema().getLocalization();
    String folder = localization.getMeasureDisplayFolder(locale, this);
    if (folder == null) {
      OlapCellProperties cellProperties = getCellProperties();
      folder = cellProperties == null ? null : cellProperties.getDisplayFolder();
    }
    return folder;
  }

  @Nullable
  public String getAssociatedMeasureGroup() {
    OlapCellProperties cellProperties = getCellProperties();
    return cellProperties == null ? null : cellProperties.getAssociatedMeasureGroup();
  }

  /**
   * The measure group of a measure; null for the other members.
   */
  @Nullable
  public String getMeasureGroupName() {
    return null;
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString {
    String uniqueName = getUniqueName(nameContext);
    if (truncate && maxSize > 0 && uniqueName.length() > maxSize) {
      throw new OlapTruncatedString(uniqueName.substring(0, maxSize) + "...");
    }
    return uniqueName;
  }

  @Override
  public String getFriendlyTypeName() {
    return "member";
  }

  @Override
  public String toStringForDebugger() {
    return getUniqueName(OlapNameContext.DEFAULT_VALUES);
  }

  @Override
  public String toString() {
    return getUniqueName(OlapNameContext.DEFAULT_VALUES);
  }

  // key

  @Override
  public OlapMemberKey getKey() {
    return dataHandlerIdx == -1 ? key : level.getDataHandler().getKey(dataHandlerIdx);
  }

  @Nullable
  public Comparable getKeyValue() {
    OlapMemberKey memberKey = getKey();
    return memberKey == null ? null : memberKey.getValue();
  }

  /**
   * Compares the key of this member with the given key.
   */
  public int compareTo(OlapMemberKey otherKey) {
    return getKey().compareTo(otherKey);
  }

  public boolean equalsWithKeyForCompare(Object keyForCompare) {
    return level.getDataHandler().naturalCompareWithKeyForCompare(dataHandlerIdx, keyForCompare) == 0;
  }

  // properties

  @Nullable
  public final OlapScalarEntity getPropertyValue(@Nullable OlapMemberFilter memberFilter, @Nullable OlapUserDefinedMemberProperty property) {
    return doGetPropertyValue(memberFilter, property);
  }

  @Override
  @Nullable
  public final OlapScalarEntity getPropertyValue(@Nullable OlapMemberFilter memberFilter, String propertyName) {
    return doGetPropertyValue(memberFilter, propertyName);
  }

  @Override
  @Nullable
  public OlapScalarEntity getPropertyValue(String propertyName) {
    return getPropertyValue(null, propertyName);
  }

  @Nullable
  protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, @Nullable OlapUserDefinedMemberProperty property) {
    return property == null ? null : doGetPropertyValue(memberFilter, property.getName());
  }

  @Nullable
  protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter, String propertyName) {
    if (dataHandlerIdx == -1) {
      if (propertiesValues == null) {
        return null;
      }
      Object value = propertiesValues.get(propertiesValues.getProperty(propertyName));
      return value == null ? null : OlapScalarEntityFactory.create(value);
    }
    return level.getDataHandler().getPropertyValue(dataHandlerIdx, memberFilter, propertyName);
  }

  public boolean hasUserDefinedProperty(String propName) {
    if (dataHandlerIdx == -1) {
      return propertiesValues != null && propertiesValues.getProperty(propName) != null;
    }
    return level.getDataHandler().hasUserDefinedProperty(propName);
  }

  /**
   * The cell properties defined with the member (calculated members, measures).
   */
  @Nullable
  public OlapCellProperties getCellProperties() {
    return null;
  }

  @Override
  @Nullable
  public OlapCellPropertyValue getCellPropertyValue(OlapCellProperty property) {
    OlapCellProperties cellProperties = getCellProperties();
    return cellProperties == null ? null : cellProperties.getCellPropertyValue(property);
  }

  // ancestors

  @Override
  public boolean isAncestor(IResMember member) {
    if (!(member instanceof OlapMember)) {
      return false;
    }
    OlapMember ancestor = ((OlapMember) member).getParent();
    while (ancestor != null) {
      if (ancestor == this) {
        return true;
      }
      ancestor = ancestor.getParent();
    }
    return false;
  }

  public boolean isDescendant(OlapMember member) {
    return member.isAncestor(this);
  }

  /**
   * Calls the action on this member, its ancestors and its descendants.
   */
  public void forEachFamilyMember(Consumer<OlapMember> action) {
    forEachAndAncestor(action);
    OlapIterator<OlapMember> descendants = getChildrenR(null, null, false);
    descendants.reset();
    OlapMember descendant;
    while ((descendant = descendants.next()) != null) {
      action.accept(descendant);
    }
  }

  public boolean aggrFactsOnAncestors() {
    return getHierarchy().aggrFactsOnAncestors();
  }

  /**
   * Whether one of the members is an ancestor (or self) of the other one.
   */
  public boolean isSameBranch(OlapMember other) {
    return this == other || isAncestor(other) || other.isAncestor(this);
  }

  /**
   * The ancestor (or self) at the given level; null if there is none (e.g. another hierarchy).
   */
  @Nullable
  public OlapMember getAncestor(OlapLevel ancestorLevel) {
    OlapMember member = this;
    while (member != null && member.getLevel() != ancestorLevel) {
      member = member.getParent();
    }
    return member;
  }

  /**
   * The members of the level of this member, from the first descendant of its ancestor at the
   * given level up to this member (MDX PeriodsToDate); empty when no such ancestor.
   */
  public OlapTupleSet<OlapMember> periodsToDate(@Nullable OlapMemberFilter filter, OlapLevel ancestorLevel) {
    OlapMember ancestor = getAncestor(ancestorLevel);
    if (ancestor == null) {
      return OlapSetFactory.empty();
    }
    OlapMember first = ancestor.getFirstDescendant(filter, getLevel());
    if (first == null) {
      return OlapSetFactory.empty();
    }
    return getLevel().createMemberRange(filter, first, this);
  }

  /**
   * The ancestors, from the parent up to the root member.
   */
  public OlapTupleSet<OlapMember> getAscendants() {
    List<OlapMember> ascendants = new ArrayList<>();
    OlapMember ancestor = getParent();
    while (ancestor != null) {
      ascendants.add(ancestor);
      ancestor = ancestor.getParent();
    }
    return OlapSetFactory.instance(ascendants);
  }

  /**
   * Calls the action on this member and then on each ancestor.
   */
  public void forEachAndAncestor(Consumer<OlapMember> action) {
    OlapMember member = this;
    while (member != null) {
      action.accept(member);
      member = member.getParent();
    }
  }

  /**
   * Calculated members are ranked by their position among the members of their anchor.
   */
  public boolean hasPositionInAnchor() {
    return false;
  }

  public void setPositionInAnchor(int position) {
    throw new CdDoNotCallMeProgrammingException();
  }

  public OlapMemberRank getRank() {
    OlapMember myParent = getParent();
    if (myParent == null) {
      return new OlapMemberRank(getHierarchy().getChildPosition(null, this));
    }
    return new OlapMemberRank(myParent.getRank(), myParent.getChildPosition(null, this));
  }

  // children

  @Override
  @Nullable
  public IOlapEntityWithChildren getEntityWithChildrenParent() {
    OlapMember myParent = getParent();
    return myParent == null ? getHierarchy() : myParent;
  }

  public abstract boolean isLeaf();

  public abstract boolean isMdxLeaf(@Nullable OlapMemberFilter tupleFilter);

  public abstract boolean isMdxGeneration(@Nullable OlapMemberFilter tupleFilter, int generation);

  @Override
  public abstract int getChildrenCount();

  public abstract int getChildrenCount(@Nullable OlapMemberFilter filter);

  @Override
  public abstract int getChildrenCountForDrilldown(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter filter);

  public int getXmlaChildrenCardinality(@Nullable OlapMemberFilter filter) {
    return getChildrenCount(filter);
  }

  @Override
  public abstract OlapMember getChild(int pos);

  @Nullable
  public abstract OlapMember getChildAtPosition(@Nullable OlapMemberFilter tupleFilter, int pos);

  @Override
  public abstract int getChildPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember child);

  @Nullable
  public abstract OlapMember getFirstChild(@Nullable OlapMemberFilter tupleFilter);

  @Nullable
  public abstract OlapMember getLastChild(@Nullable OlapMemberFilter tupleFilter);

  /**
   * The last descendant (recursively the last child).
   */
  @Nullable
  public abstract OlapMember getLastChildR(@Nullable OlapMemberFilter tupleFilter);

  /**
   * The first descendant at the given level (self when already at that level).
   */
  @Nullable
  public OlapMember getFirstDescendant(@Nullable OlapMemberFilter tupleFilter, OlapLevel descendantLevel) {
    OlapMember member = this;
    while (member != null && member.getLevel() != descendantLevel) {
      member = member.getFirstChild(tupleFilter);
    }
    return member;
  }

  /**
   * The (unfiltered) children.
   */
  public Iterable<OlapMember> getChildren() {
    List<OlapMember> children = new ArrayList<>();
    OlapIterator<OlapMember> iterator = getChildren(null);
    iterator.reset();
    OlapMember child;
    while ((child = iterator.next()) != null) {
      children.add(child);
    }
    return children;
  }

  public abstract OlapIterator<OlapMember> getChildren(@Nullable OlapMemberFilter tupleFilter);

  public abstract OlapIterator<OlapMember> getChildrenForMdxFunction(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter tupleFilter);

  /**
   * The descendants (depth first) down to maxLevel (all of them when null), with this member first
   * when withThis is set.
   */
  public abstract OlapIterator<OlapMember> getChildrenR(@Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel maxLevel, boolean withThis);

  public abstract long getDescendantsCount();

  public abstract OlapMember addChild(@Nullable OlapBuilderContext context, OlapMember child);

  public abstract void removeChildren();

  @Nullable
  public abstract OlapMember lookupChildByNameIgnoreCase(String childName);

  @Nullable
  public abstract OlapMember lookupChildByKeyValue(OlapLevel keyLevel, Object keyValue);

  @Nullable
  public abstract OlapMember lookupChildByMdxIdentifier(OlapNameContext nameContext, OlapMemberFilter permissions, Predicate<OlapMember> matcher);

  @Nullable
  public abstract OlapMember unfilteredLookupMemberByName(OlapNameContext nameContext, String name);

  /**
   * The descendant at the given level (the deepest one when null) whose key range contains the
   * given key.
   */
  public abstract OlapMember lookupMemberByRange(Object keyForCompare, @Nullable OlapLevel level);

  public abstract int validateIndexingByRange(OlapBuilderErrorManager errorManager, int errorsToStop, OlapMemberKey beginInterval, OlapMemberKey endInterval);

  /**
   * Whether the member is added to the children of its parent on creation.
   */
  protected boolean wantsAddToParent() {
    return false;
  }

  /**
   * Calls the action on the deepest members of this (no base) hierarchy containing the base member;
   * returns true when at least one was found.
   */
  public boolean forEachNoBaseTerminalMember(OlapMember baseMember, CdAction<OlapMember> action) {
    return false;
  }

  /**
   * Called on each member once the dimension has been loaded.
   */
  public void onFinishLoad() {
  }

  // bitmaps

  /**
   * Whether the member keeps its own bitmap of base members.
   */
  protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
    return true;
  }

  /**
   * The unique hierarchy indexes of the members of the base hierarchy under this member (this
   * member included).
   */
  public OlapBitmap getBaseMemberBitmap() {
    if (baseMemberBitmap != null) {
      return baseMemberBitmap;
    }
    if (dataHandlerIdx != -1) {
      OlapBitmap bitmap = level.getDataHandler().getMemberBitmap(dataHandlerIdx);
      if (bitmap != null) {
        return bitmap;
      }
    }
    return OlapBitmapFactory.createSingletonBitmapReadOnly(uniqueHierarchyMemberIndex);
  }

  /**
   * The bitmap used for exist checks; null when the member does not restrict anything.
   */
  @Nullable
  public OlapBitmap getBaseMemberBitmap4Exist() {
    return getBaseMemberBitmap();
  }

  /**
   * The bitmap of the members of the same hierarchy under this member (this member included).
   */
  public OlapBitmap getFullMemberBitmap() {
    OlapBitmap bitmap = OlapBitmapFactory.createBitmap();
    OlapIterator<OlapMember> members = getChildrenR(null, null, true);
    members.reset();
    OlapMember member;
    while ((member = members.next()) != null) {
      bitmap.setBit(member.getUniqueHierarchyMemberIndex());
    }
    return bitmap;
  }

  /**
   * Adds the child bitmap to this member and its ancestors.
   */
  protected void addChildBitMap(OlapMember child) {
    setBaseMemberBitmap(child);
    OlapMember myParent = getParent();
    if (myParent != null) {
      myParent.addChildBitMap(child);
    }
  }

  protected void setBaseMemberBitmap(OlapMember child) {
    if (baseMemberBitmap != null) {
      baseMemberBitmap.setBit(child.getUniqueHierarchyMemberIndex());
    }
  }

  /**
   * Adds a member of the base hierarchy under this member (no base hierarchies only).
   */
  public OlapMember addBaseHierarchyChild(@Nullable OlapBuilderContext context, OlapMember mainHierChild) {
    throw new CdDoNotCallMeProgrammingException();
  }

  // facts

  /**
   * The member whose index is used for the facts of this member: itself unless fact hollow.
   */
  public OlapMember getFactIndexingMember() {
    return this;
  }

  public boolean isFactHollow() {
    return false;
  }

  /**
   * Fact hollow by the structure of the hierarchy (hollow levels) and not by the loaded data.
   */
  public boolean isStructuralFactHollow() {
    return false;
  }

  protected void setFactIndexingMember(@Nullable OlapBuilderContext context, OlapMember member) {
  }

  // attributes

  /**
   * Links the member of an attribute hierarchy to this (base) member; returns its attribute index.
   */
  public int addAttributeMember(OlapMember attributeMember) {
    return level.getDataHandler().addAttributeMember(dataHandlerIdx, attributeMember);
  }

  @Nullable
  public OlapMember getAttributeMember(OlapHierarchy attributeHierarchy) {
    return level.getDataHandler().getAttributeMember(dataHandlerIdx, attributeHierarchy);
  }

}
