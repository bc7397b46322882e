package rallemex.dorvefen.olap.entity.tuple;

import rallemex.common.olap.OlapEntityType;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.model.IResTuple;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapTruncatedString;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * A tuple: an ordered list of members, one per hierarchy. Members are tuples of a single member.
 */
public abstract class OlapTuple extends OlapNonScalarAbstractEntity implements IOlapTuple, IResTuple, S_FactTupleDef {
  private static final long serialVersionUID = 1L;

  @Override
  public abstract int getMemberCount();

  @Override
  public abstract OlapMember getMember(int index);

  @Override
  public boolean isMember() {
    return false;
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.TUPLE;
  }

  /**
   * True when every member of the tuple is an 'All' member (true as well for the blank tuple).
   */
  public boolean isAll() {
    // Zero members gives true, which is why the filtered-out and invalid tuples override this.
    for (int i = 0; i < getMemberCount(); i++) {
      if (!getMember(i).isAll()) {
        return false;
      }
    }
    return true;
  }

  public boolean isInvalid() {
    return false;
  }

  /**
   * Not a usable tuple (invalid or filtered out).
   */
  public boolean isKO() {
    // Any subclass that overrides isInvalid or isFilteredOut changes this result as well.
    return isInvalid() || isFilteredOut();
  }

  public boolean isOK() {
    return !isKO();
  }

  /**
   * A single measure.
   */
  public boolean isMeasure() {
    // A tuple holding a measure plus other members is not a measure. Use getMeasureMember to find
    // the measure in that case.
    return getMemberCount() == 1 && getMember(0).isMeasure();
  }

  /**
   * The position of the member of the hierarchy; -1 when none.
   */
  public int getMemberPos(OlapHierarchy hierarchy) {
    // Hierarchies are compared by identity, and the first match wins.
    for (int i = 0; i < getMemberCount(); i++) {
      if (getMember(i).getHierarchy() == hierarchy) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The ancestor at the level of the member of the level hierarchy; null when none.
   */
  @Nullable
  public OlapMember getMemberAtLevel(OlapLevel level) {
    // Null when the tuple has no member on the level's hierarchy, or when that member has no
    // ancestor at the level.
    OlapMember member = getMember(level.getHierarchy());
    return member == null ? null : member.getAncestor(level);
  }

  /**
   * The tuple made of the members of the hierarchies (in this tuple order); null when one of the
   * hierarchies is missing, the filtered-out tuple when the filter rejects the result.
   */
  @Nullable
  public OlapTuple extract(@Nullable IOlapEvaluationExceptionContext context, @Nullable OlapTupleDimensionalityCache cache, @Nullable OlapTupleFilter tupleFilter, Set<OlapHierarchy> hierarchies) {
    // Members keep this tuple's order, not the order of the set. Example: tuple (A, B, C) with
    // hierarchies {C, A} gives (A, C).
    List<OlapMember> members = new ArrayList<>(hierarchies.size());
    for (int i = 0; i < getMemberCount(); i++) {
      OlapMember member = getMember(i);
      if (hierarchies.contains(member.getHierarchy())) {
        members.add(member);
      }
    }
    // A shorter list means at least one requested hierarchy has no member here. An empty set gives
    // the blank tuple, and one match gives that member itself.
    if (members.size() != hierarchies.size()) {
      return null;
    }
    // A null dimensionality makes the factory compute it and check that the members are on
    // distinct hierarchies.
    OlapTuple tuple = OlapTupleFactory.instance(context, cache, null, members);
    return tupleFilter == null || tupleFilter.isAccepting(tuple) ? tuple : OlapFilteredOutTuple.INSTANCE;
  }

  public boolean isFilteredOut() {
    // One filtered-out member is enough to make the whole tuple filtered out.
    for (int i = 0; i < getMemberCount(); i++) {
      if (getMember(i).isFilteredOut()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when no member of the tuple can filter out facts (e.g. only 'All' members).
   */
  public boolean existAllways() {
    // True for a tuple without members.
    for (int i = 0; i < getMemberCount(); i++) {
      if (!getMember(i).existAllways()) {
        return false;
      }
    }
    return true;
  }

  @Nullable
  public OlapMember getMeasureMember() {
    for (int i = 0; i < getMemberCount(); i++) {
      OlapMember member = getMember(i);
      if (member.isMeasure()) {
        return member;
      }
    }
    return null;
  }

  /**
   * Same answer as isCalculated: true as soon as one member is calculated.
   */
  public boolean hasCalcMember() {
    return isCalculated();
  }

  /**
   * Sets the dimensionality index of the dimension of each member.
   */
  public void setDimensionBitSet(OlapBitSet dimensions) {
    for (int i = 0; i < getMemberCount(); i++) {
      // Uses each member's dimension index, not its hierarchy index, so two members of one
      // dimension set a single bit. Bits already set are kept.
      dimensions.set(getMember(i).getDimension().getDimensionalityIndex());
    }
  }

  /**
   * The number of members whose dimension is in the given dimensions.
   */
  public int countMatching(OlapBitSet dimensions) {
    int count = 0;
    for (int i = 0; i < getMemberCount(); i++) {
      // Counts members, not dimensions. Example: two members of one listed dimension count 2.
      if (dimensions.get(getMember(i).getDimension().getDimensionalityIndex())) {
        count++;
      }
    }
    return count;
  }

  /**
   * Calls the consumer on the members accepted by the filter.
   */
  public void forEach(Consumer<OlapMember> consumer, Predicate<OlapMember> filter) {
    for (int i = 0; i < getMemberCount(); i++) {
      OlapMember member = getMember(i);
      if (filter.test(member)) {
        consumer.accept(member);
      }
    }
  }

  public List<OlapHierarchy> getTupleHierarchies() {
    List<OlapHierarchy> hierarchies = new ArrayList<>(getMemberCount());
    for (int i = 0; i < getMemberCount(); i++) {
      hierarchies.add(getMember(i).getHierarchy());
    }
    return hierarchies;
  }

  public OlapMember[] getMembers() {
    // Builds a new array on every call, so callers may change it. drilldown relies on this for
    // each child.
    OlapMember[] members = new OlapMember[getMemberCount()];
    addMembersInArray(members, 0);
    return members;
  }

  /**
   * The tuples made of this tuple where the member at drilldownPos is replaced by each of its
   * (filtered) children.
   */
  public OlapTupleSet<? extends OlapTuple> drilldown(@Nullable OlapMemberFilter memberFilter, @Nullable OlapTupleFilter tupleFilter, int drilldownPos) {
    // drilldownPos must be below getMemberCount, otherwise getMember throws. The blank tuple
    // throws for any position.
    OlapMember member = getMember(drilldownPos);
    List<OlapTuple> tuples = new ArrayList<>();
    OlapIterator<OlapMember> children = member.getChildren(memberFilter);
    // Resets before reading. next returns null once the children are exhausted.
    children.reset();
    OlapMember child;
    while ((child = children.next()) != null) {
      // A fresh copy for each child, so writing the next child does not change tuples already
      // built.
      OlapMember[] members = getMembers();
      members[drilldownPos] = child;
      // The dimensionality is reused without a check, so each child must be on the hierarchy of
      // the member it replaces. For a one-member tuple, the child itself is returned.
      OlapTuple tuple = OlapTupleFactory.instance(getTupleDimensionality(), members);
      if (tupleFilter == null || tupleFilter.isAccepting(tuple)) {
        tuples.add(tuple);
      }
    }
    return OlapSetFactory.instance(tuples);
  }

  @Override
  protected OlapTupleSet<?> toSet_(IOlapPrepareContext context) {
    return OlapSetFactory.singleton(this);
  }

  @Override
  public boolean isToSetApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public OlapTuple toTuple(IOlapPrepareContext context) {
    return this;
  }

  @Override
  public boolean isToTupleApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public OlapMember toNullableMember(IOlapPrepareContext context) {
    // Only a tuple with exactly one member converts to a member.
    if (getMemberCount() != 1) {
      throw notApplicable("member");
    }
    return getMember(0);
  }

  @Override
  public boolean isToMemberApplicable(IOlapPrepareContext context) {
    return getMemberCount() == 1;
  }

  @Override
  public OlapScalarEntity toValue(GFContext context, GFTupleEvaluator evaluator) {
    return evaluator.getValue(context, this);
  }

  @Override
  public boolean isToValueApplicable(GFContext context, GFTupleEvaluator evaluator) {
    return true;
  }

  @Override
  public boolean isScoping(OlapMember member) {
    // The tuple scopes as soon as any member does. A tuple with no member never scopes.
    for (int i = 0; i < getMemberCount(); i++) {
      if (getMember(i).isScoping(member)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isScoping(OlapHierarchy hierarchy) {
    for (int i = 0; i < getMemberCount(); i++) {
      if (getMember(i).isScoping(hierarchy)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public OlapEntityType getEntityType() {
    return OlapEntityType.OTHER;
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString {
    // Each member is written untruncated, and the length is checked after each one. Past maxSize,
    // the first maxSize characters plus "..." are thrown as OlapTruncatedString instead of
    // returned. A maxSize of 0 or less turns the check off.
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < getMemberCount(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(getMember(i).toMdxString(nameContext, false, -1));
      if (truncate && maxSize > 0 && sb.length() > maxSize) {
        throw new OlapTruncatedString(sb.substring(0, maxSize) + "...");
      }
    }
    return sb.append(')').toString();
  }

  @Override
  public String getFriendlyTypeName() {
    return "tuple";
  }

  @Override
  public String toStringForDebugger() {
    // With a limit of 256, longer text ends the call with OlapTruncatedString carrying the first
    // 256 characters and "...".
    return toMdxString(OlapNameContext.DEFAULT_VALUES, true, 256);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Members are compared in order with OlapMember.equal, whatever the subclass. Tuples with no
    // member, such as the blank, filtered-out and invalid tuples, compare equal to each other.
    if (!(obj instanceof OlapTuple other) || other.getMemberCount() != getMemberCount()) {
      return false;
    }
    for (int i = 0; i < getMemberCount(); i++) {
      if (!OlapMember.equal(getMember(i), other.getMember(i))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Same formula as List.hashCode over the members. The result depends on member order, and zero
    // members hash to 1.
    int hash = 1;
    for (int i = 0; i < getMemberCount(); i++) {
      hash = 31 * hash + getMember(i).hashCode();
    }
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < getMemberCount(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(getMember(i));
    }
    return sb.append(')').toString();
  }
}
