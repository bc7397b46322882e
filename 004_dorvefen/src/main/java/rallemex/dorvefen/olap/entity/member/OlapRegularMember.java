package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.common.OlapMemberChildren;
import rallemex.dorvefen.olap.entity.common.OlapMemberChildrenList;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Member that may have children; it can also be fact hollow: while it has a single child, its
 * facts are indexed by that child (see getFactIndexingMember()).
 */
public class OlapRegularMember extends OlapMember {
  private static final long serialVersionUID = 1L;

  /**
   * This is a shared empty instance that addChild compares by identity, so it must never be
   * filled.
   */
  private OlapMemberChildren children = OlapMemberChildrenList.emptyList();

  @Nullable
  private OlapMember factIndexingMember;

  protected OlapRegularMember(@Nullable OlapBuilderContext context, OlapLevel level, @Nullable String name, @Nullable OlapMemberKey key) {
    this(context, level, null, name, key, null);
  }

  protected OlapRegularMember(@Nullable OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key) {
    this(context, level, parent, name, key, null);
  }

  protected OlapRegularMember(@Nullable OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, @Nullable String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues propertiesValues) {
    super(context, level, parent, name, key, propertiesValues);
  }

  // children storage

  protected OlapMemberChildren getMemberChildren() {
    return children;
  }

  protected void setMemberChildren(OlapMemberChildren children) {
    this.children = children;
  }

  protected OlapMemberChildren createEmptyChildren() {
    return OlapMemberChildrenListFactory.buildEmptyChildrenList(getLevel().getNextLevel());
  }

  @Override
  protected boolean wantsAddToParent() {
    return true;
  }

  @Override
  public OlapMember addChild(@Nullable OlapBuilderContext context, OlapMember child) {
    // the shared empty list is replaced on the first child
    if (children == OlapMemberChildrenList.emptyList()) {
      // The list is sized and ordered after the next level, i.e. the level of the children.
      children = createEmptyChildren();
    }
    // the field is used (and not getMemberChildren()) as children may be added while the children
    // of a category member are set up on demand
    children.add(child);
    addChildBitMap(child);
    // This must come after the add because it reads the new children count.
    handleFactHollowOnAddChild(context, child);
    return child;
  }

  @Override
  public void removeChildren() {
    // Going back to the shared empty list makes the next addChild build a fresh list; the hollow
    // state is dropped without calling onRemoveHollow.
    children = OlapMemberChildrenList.emptyList();
    factIndexingMember = null;
  }

  @Override
  public void onFinishLoad() {
    OlapMemberChildren memberChildren = getMemberChildren();
    if (!memberChildren.isEmpty()) {
      // The shared empty list is never trimmed.
      memberChildren.trimToSize();
    }
  }

  // navigation

  private List<OlapMember> acceptedChildren(@Nullable OlapMemberFilter filter) {
    OlapMemberChildren memberChildren = getMemberChildren();
    List<OlapMember> accepted = new ArrayList<>(memberChildren.size());
    for (OlapMember child : memberChildren.iterable()) {
      if (filter == null || filter.isAccepting(child)) {
        accepted.add(child);
      }
    }
    return accepted;
  }

  @Override
  public boolean isLeaf() {
    return getMemberChildren().isEmpty();
  }

  @Override
  public boolean isMdxLeaf(@Nullable OlapMemberFilter tupleFilter) {
    // Under a filter, a member whose children are all rejected counts as a leaf.
    return getFirstChild(tupleFilter) == null;
  }

  @Override
  public boolean isMdxGeneration(@Nullable OlapMemberFilter tupleFilter, int generation) {
    // Generation 0 means leaf; generation n holds when some accepted child has generation n-1.
    if (generation == 0) {
      return isMdxLeaf(tupleFilter);
    }
    for (OlapMember child : acceptedChildren(tupleFilter)) {
      if (child.isMdxGeneration(tupleFilter, generation - 1)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int getChildrenCount() {
    return getMemberChildren().size();
  }

  @Override
  public int getChildrenCount(@Nullable OlapMemberFilter filter) {
    if (filter == null) {
      return getChildrenCount();
    }
    return acceptedChildren(filter).size();
  }

  @Override
  public int getChildrenCountForDrilldown(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter filter) {
    int count = getChildrenCount(filter);
    // Calculated children are added unfiltered, unlike in getChildrenForMdxFunction.
    if (calcMemberManager != null) {
      count += calcMemberManager.getCalculatedChildren(this).size();
    }
    return count;
  }

  @Override
  public OlapMember getChild(int pos) {
    return getMemberChildren().get(pos);
  }

  @Override
  @Nullable
  public OlapMember getChildAtPosition(@Nullable OlapMemberFilter tupleFilter, int pos) {
    if (tupleFilter == null) {
      OlapMemberChildren memberChildren = getMemberChildren();
      // A position out of range gives null rather than an exception.
      return pos >= 0 && pos < memberChildren.size() ? memberChildren.get(pos) : null;
    }
    List<OlapMember> accepted = acceptedChildren(tupleFilter);
    return pos >= 0 && pos < accepted.size() ? accepted.get(pos) : null;
  }

  @Override
  public int getChildPosition(@Nullable OlapMemberFilter tupleFilter, OlapMember child) {
    int index = tupleFilter == null ? getMemberChildren().indexOf(child) : acceptedChildren(tupleFilter).indexOf(child);
    // This also throws when the child exists but the filter rejects it.
    if (index < 0) {
      throw new CdProgrammingException("Missing child '" + child + "' in '" + this + "'");
    }
    return index;
  }

  @Override
  @Nullable
  public OlapMember getFirstChild(@Nullable OlapMemberFilter tupleFilter) {
    for (OlapMember child : getMemberChildren().iterable()) {
      if (tupleFilter == null || tupleFilter.isAccepting(child)) {
        return child;
      }
    }
    return null;
  }

  @Override
  @Nullable
  public OlapMember getLastChild(@Nullable OlapMemberFilter tupleFilter) {
    OlapMemberChildren memberChildren = getMemberChildren();
    for (int i = memberChildren.size() - 1; i >= 0; i--) {
      OlapMember child = memberChildren.get(i);
      if (tupleFilter == null || tupleFilter.isAccepting(child)) {
        return child;
      }
    }
    return null;
  }

  @Override
  @Nullable
  public OlapMember getLastChildR(@Nullable OlapMemberFilter tupleFilter) {
    OlapMember last = getLastChild(tupleFilter);
    if (last == null) {
      return null;
    }
    // This descends to the last accepted member of the deepest level; with no deeper child it
    // stays at the last child.
    OlapMember lastR = last.getLastChildR(tupleFilter);
    return lastR == null ? last : lastR;
  }

  @Override
  public Iterable<OlapMember> getChildren() {
    return getMemberChildren().iterable();
  }

  @Override
  public OlapIterator<OlapMember> getChildren(@Nullable OlapMemberFilter tupleFilter) {
    return OlapIteratorFactory.instance(acceptedChildren(tupleFilter));
  }

  @Override
  public OlapIterator<OlapMember> getChildrenForMdxFunction(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter tupleFilter) {
    // Calculated children come after the regular ones and pass the same filter.
    List<OlapMember> members = acceptedChildren(tupleFilter);
    if (calcMemberManager != null) {
      for (OlapMember calcMember : calcMemberManager.getCalculatedChildren(this)) {
        if (tupleFilter == null || tupleFilter.isAccepting(calcMember)) {
          members.add(calcMember);
        }
      }
    }
    return OlapIteratorFactory.instance(members);
  }

  @Override
  public OlapIterator<OlapMember> getChildrenR(@Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel maxLevel, boolean withThis) {
    List<OlapMember> members = new ArrayList<>();
    if (withThis) {
      members.add(this);
    }
    addDescendants(members, tupleFilter, maxLevel);
    return OlapIteratorFactory.instance(members);
  }

  private void addDescendants(List<OlapMember> members, @Nullable OlapMemberFilter tupleFilter, @Nullable OlapLevel maxLevel) {
    // Members at the depth of maxLevel add no children, so maxLevel is the deepest level returned,
    // e.g. at depth 2 with maxLevel depth 2 nothing is added.
    if (maxLevel != null && getLevel().getDepth() >= maxLevel.getDepth()) {
      return;
    }
    for (OlapMember child : acceptedChildren(tupleFilter)) {
      members.add(child);
      // Children that are not regular members contribute themselves only.
      if (child instanceof OlapRegularMember regularChild) {
        regularChild.addDescendants(members, tupleFilter, maxLevel);
      }
    }
  }

  @Override
  public long getDescendantsCount() {
    // The count includes this member and is unfiltered, so a leaf gives 1.
    long count = 1;
    for (OlapMember child : getMemberChildren().iterable()) {
      count += child.getDescendantsCount();
    }
    return count;
  }

  // lookups

  @Override
  @Nullable
  public OlapMember lookupChildByNameIgnoreCase(String childName) {
    for (OlapMember child : getMemberChildren().iterable()) {
      if (childName.equalsIgnoreCase(child.getNameX())) {
        return child;
      }
    }
    return null;
  }

  @Override
  @Nullable
  public OlapMember lookupChildByKeyValue(OlapLevel keyLevel, Object keyValue) {
    for (OlapMember child : getMemberChildren().iterable()) {
      // Only children at keyLevel are compared.
      if (child.getLevel() == keyLevel) {
        OlapMemberKey childKey = child.getKey();
        // deepEquals compares array values by content.
        if (childKey != null && Objects.deepEquals(keyValue, childKey.asJavaNativeValue())) {
          return child;
        }
      }
    }
    return null;
  }

  @Override
  @Nullable
  public OlapMember lookupChildByMdxIdentifier(OlapNameContext nameContext, OlapMemberFilter permissions, Predicate<OlapMember> matcher) {
    for (OlapMember child : getMemberChildren().iterable()) {
      // A null permissions filter accepts every child.
      if ((permissions == null || permissions.isAccepting(child)) && matcher.test(child)) {
        return child;
      }
    }
    return null;
  }

  @Override
  @Nullable
  public OlapMember unfilteredLookupMemberByName(OlapNameContext nameContext, String name) {
    for (OlapMember child : getMemberChildren().iterable()) {
      if (name.equals(child.getName(nameContext))) {
        return child;
      }
    }
    return null;
  }

  @Override
  public OlapMember lookupMemberByRange(Object keyForCompare, @Nullable OlapLevel level) {
    // The search stops at the requested level or at a leaf, returning this member.
    if (level == getLevel()) {
      return this;
    }
    OlapMemberChildren memberChildren = getMemberChildren();
    if (memberChildren.isEmpty()) {
      return this;
    }
    OlapLevel childLevel = memberChildren.get(0).getLevel();
    // The range search follows the order direction of the child level.
    boolean isAsc = childLevel.getOrderKind().isAsc();
    OlapMember child = memberChildren.binaryRangeLookupFromKey4Comp(keyForCompare, isAsc, false);
    // When no child covers the key, the search stops at this member.
    return child == null ? this : child.lookupMemberByRange(keyForCompare, level);
  }

  @Override
  public int validateIndexingByRange(OlapBuilderErrorManager errorManager, int errorsToStop, OlapMemberKey beginInterval, OlapMemberKey endInterval) {
    OlapMemberChildren memberChildren = getMemberChildren();
    OlapLevel childLevel = memberChildren.isEmpty() ? null : memberChildren.get(0).getLevel();
    return OlapHierarchy.validateIndexingByRange(errorManager, errorsToStop, memberChildren, childLevel, beginInterval, endInterval);
  }

  // fact hollow

  /**
   * Whether the member may be indexed in the facts by its single child; not in a parent-child
   * hierarchy, whose parents may have facts of their own.
   */
  protected boolean mightBeFactHollow() {
    // A last-level member has no children to be indexed by.
    return getHierarchy().mightBeFactHollow() && !getLevel().isLast() && !getHierarchy().isParentChild();
  }

  void handleFactHollowOnAddChild(@Nullable OlapBuilderContext context, OlapMember child) {
    if (!mightBeFactHollow()) {
      return;
    }
    // The first child becomes the indexing member, and a second child ends the hollow state.
    if (children.size() == 1) {
      setFactIndexingMember(context, child);
    } else if (factIndexingMember != null) {
      removeFactHollow(context);
    }
  }

  @Override
  protected void setFactIndexingMember(@Nullable OlapBuilderContext context, OlapMember member) {
    this.factIndexingMember = member;
  }

  @Nullable
  protected OlapMember getDefinedFactIndexingMember() {
    return factIndexingMember;
  }

  /**
   * The member is no longer indexed by its former fact indexing member (incremental loads need to
   * move the facts of that member to this one).
   */
  protected void removeFactHollow(@Nullable OlapBuilderContext context) {
    OlapMember former = factIndexingMember;
    if (former == null) {
      return;
    }
    // The field is cleared before the context is notified.
    factIndexingMember = null;
    if (context != null) {
      // The context gets the end of the former chain, where the facts were actually indexed.
      context.onRemoveHollow(this, former.getFactIndexingMember());
    }
  }

  @Override
  public OlapMember getFactIndexingMember() {
    // This follows the chain, e.g. A hollow over B, which is hollow over C, gives C.
    return factIndexingMember == null ? this : factIndexingMember.getFactIndexingMember();
  }

  @Override
  public boolean isFactHollow() {
    return factIndexingMember != null;
  }
}
