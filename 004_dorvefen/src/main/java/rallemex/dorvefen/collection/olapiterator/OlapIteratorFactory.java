package rallemex.dorvefen.collection.olapiterator;

import rallemex.dorvefen.collection.IOlapIteratorFilter;
import rallemex.dorvefen.collection.IOlapIteratorTransform;
import rallemex.dorvefen.collection.OlapAbstractIteratorFilter;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.common.OlapMemberChildren;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The iterators of the engine: over lists, single elements, and the decorations of another
 * iterator (head, filter, transform, distinct, union, range).
 */
public final class OlapIteratorFactory {

  private OlapIteratorFactory() {
  }

  @SuppressWarnings("unchecked")
  public static <T> OlapIterator<T> empty() {
  // The unchecked cast holds because the empty iterator never yields an element of any type.
  return (OlapIterator<T>) OlapEmptyIterator.INSTANCE;
  }

  public static <T> OlapIterator<T> singleton(T element) {
  return new ListIterator<>(Collections.singletonList(element));
  }

  public static <T> OlapIterator<T> instance(List<T> elements) {
  // The list is kept by reference, not copied, so later changes to it show in this walk and in
  // every newInstance.
  return new ListIterator<>(elements);
  }

  public static <T> OlapIterator<T> head(OlapIterator<T> iterator, int count) {
  return new OlapHeadIterator<>(iterator, count);
  }

  public static <T> OlapIterator<T> filter(OlapIterator<T> iterator, IOlapIteratorFilter<? super T> filter) {
  return new OlapFilterIterator<>(iterator, filter);
  }

  public static <T, V> OlapIterator<V> transform(OlapIterator<T> iterator, IOlapIteratorTransform<? super T, V> transform) {
  return new OlapIteratorTransformIterator<>(iterator, transform);
  }

  public static <T, V> OlapIterator<V> transform(List<T> elements, IOlapIteratorTransform<? super T, V> transform) {
  return transform(instance(elements), transform);
  }

  /**
   * The elements of the iterator, each one once (the first time it comes).
   */
  public static <T> OlapIterator<T> distinct(OlapIterator<T> iterator) {
  // Each call makes its own DistinctFilter, so different iterators never share a seen set.
  return new OlapFilterIterator<>(iterator, new DistinctFilter<>());
  }

  /**
   * The elements of the sets one set after the other; without keepDuplicate, each element once.
   */
  @SuppressWarnings("unchecked")
  public static OlapIterator<? extends OlapTuple> union(GFContext context, List<OlapTupleSet<? extends OlapTuple>> sets, boolean keepDuplicate) {
  List<OlapIterator<OlapTuple>> iterators = new ArrayList<>(sets.size());
  for (OlapTupleSet<? extends OlapTuple> set : sets) {
    // The cast lets tuples of every set flow through one iterator type.
    iterators.add((OlapIterator<OlapTuple>) set.getIterator(true));
  }
  OlapIterator<OlapTuple> union = new UnionIterator<>(iterators);
  // With keepDuplicate, a tuple present in two sets comes out twice, in set order; otherwise only
  // its first occurrence is kept.
  return keepDuplicate ? union : distinct(union);
  }

  /**
   * The tuples from the first one equal to from (from the start when null) up to the first one
   * equal to to, included (up to the end when null).
   */
  public static <T extends OlapTuple> OlapIterator<T> rangeFunction(OlapIterator<T> iterator, @Nullable OlapTuple from, @Nullable OlapTuple to) {
  // RangeTransform holds walk state (started, done), so each copy of the iterator needs its own
  // instance.
  return new OlapIteratorTransformIterator<>(iterator, new RangeTransform<>(from, to));
  }

  /**
   * The members of the trees of the roots, each member before its children.
   */
  public static OlapIterator<OlapMember> multiChildrenR(OlapMemberChildren roots) {
  return new MultiChildrenRIterator(roots);
  }

  // implementations

  private static final class ListIterator<T> extends OlapBaseIterator<T> {
  private final List<T> elements;
  /**
   * Index of the next element to return, from 0 up to elements.size().
   */
  private int pos;

  ListIterator(List<T> elements) {
    this.elements = elements;
  }

  @Nullable
  @Override
  protected T safeNext() {
    // Walks [a, b]: a, b, then null for every further call until reset.
    return pos < elements.size() ? elements.get(pos++) : null;
  }

  @Override
  public void reset() {
    pos = 0;
  }

  @Override
  public OlapIterator<T> newInstance() {
    // Same list, new position 0, so the copy's walk is independent of this one.
    return new ListIterator<>(elements);
  }

  @Override
  public boolean _isEmpty() {
    return elements.isEmpty();
  }

  @Override
  public int _sizeSlow() {
    return elements.size();
  }

  @Nullable
  @Override
  public T _getSlow(int index) {
    // An index at or past the end gives null; a negative index throws from List.get.
    return index < elements.size() ? elements.get(index) : null;
  }

  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return null;
  }

  @Override
  public long fastEstimatedSize() {
    return elements.size();
  }

  @Override
  public boolean mightHaveCalcMember() {
    // The list's content is not inspected, so a calculated member cannot be ruled out.
    return true;
  }
  }

  private static final class DistinctFilter<T> extends OlapAbstractIteratorFilter<T> {
  /**
   * Grows with the number of distinct elements seen; relies on the elements' equals and hashCode.
   */
  private final Set<T> seen = new HashSet<>();

  @Override
  public boolean accept(T element) {
    // Set.add returns false for an element already present, so only the first occurrence passes.
    return seen.add(element);
  }

  @Override
  public void reset() {
    // Cleared so that a walk after reset yields the same elements again instead of none.
    seen.clear();
  }

  @Override
  public IOlapIteratorFilter<T> newInstance() {
    return new DistinctFilter<>();
  }
  }

  private static final class UnionIterator<T> extends OlapBaseIterator<T> {
  private final List<OlapIterator<T>> iterators;
  /**
   * Index of the sub-iterator being read; it moves on only when that one returns null.
   */
  private int current;

  UnionIterator(List<OlapIterator<T>> iterators) {
    this.iterators = iterators;
  }

  @Nullable
  @Override
  protected T safeNext() {
    // With [a, b], [], [c]: a, b, c; the empty iterator is passed over within the same call.
    while (current < iterators.size()) {
    T element = iterators.get(current).next();
    if (element != null) {
      return element;
    }
    current++;
    }
    return null;
  }

  @Override
  public void reset() {
    // All sub-iterators are reset, not only the ones already read, so every one restarts.
    for (OlapIterator<T> iterator : iterators) {
    iterator.reset();
    }
    current = 0;
  }

  @Override
  public OlapIterator<T> newInstance() {
    List<OlapIterator<T>> copies = new ArrayList<>(iterators.size());
    for (OlapIterator<T> iterator : iterators) {
    copies.add(iterator.newInstance());
    }
    return new UnionIterator<>(copies);
  }

  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    // The first set's dimensionality stands for the whole union; null when there are no sets.
    return iterators.isEmpty() ? null : iterators.get(0).getTupleDimensionality();
  }

  @Override
  public long fastEstimatedSize() {
    long size = 0;
    for (OlapIterator<T> iterator : iterators) {
    // Sum of the parts, e.g. 3 + 5 = 8; duplicates are counted, so a distinct union can be
    // smaller.
    size += iterator.fastEstimatedSize();
    }
    return size;
  }

  @Override
  public boolean mightHaveCalcMember() {
    for (OlapIterator<T> iterator : iterators) {
    if (iterator.mightHaveCalcMember()) {
      return true;
    }
    }
    return false;
  }
  }

  private static final class RangeTransform<T extends OlapTuple> implements IOlapIteratorTransform<T, T> {
  @Nullable
  private final OlapTuple from;
  @Nullable
  private final OlapTuple to;
  /**
   * True once a tuple equal to from has been met, or from the start when from is null.
   */
  private boolean started;
  /**
   * Set when the tuple equal to to has been passed through.
   */
  private boolean done;

  RangeTransform(@Nullable OlapTuple from, @Nullable OlapTuple to) {
    this.from = from;
    this.to = to;
    // Starts in the same state as after reset.
    reset();
  }

  @Override
  public boolean isTransformingDimensionality() {
    return false;
  }

  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality(@Nullable OlapTupleDimensionality original) {
    return original;
  }

  @Override
  public long fastEstimatedSize(long originalCollectionSize) {
    // The range only removes tuples, so the original size stays an upper bound.
    return originalCollectionSize;
  }

  @Override
  public void reset() {
    started = from == null;
    done = false;
  }

  @Nullable
  @Override
  public T transform(T tuple) {
    if (!started) {
    // Until a tuple equal to from comes, each tuple transforms to null; if none ever matches,
    // every tuple does.
    if (!Objects.equals(tuple, from)) {
      return null;
    }
    started = true;
    }
    // Checked only after the start, so a tuple equal to to that comes before from does not end the
    // range.
    if (to != null && Objects.equals(tuple, to)) {
    // The tuple equal to to is still returned; done makes stop answer true from then on. With from
    // b, to d over a, b, c, d, e the range is b, c, d.
    done = true;
    }
    return tuple;
  }

  @Override
  public boolean stop(T tuple) {
    return done;
  }

  @Override
  public IOlapIteratorTransform<T, T> newInstance() {
    // Same bounds, fresh started and done.
    return new RangeTransform<>(from, to);
  }
  }

  private static final class MultiChildrenRIterator extends OlapBaseIterator<OlapMember> {
  private final OlapMemberChildren roots;
  /**
   * Stack of members whose children are still being walked, deepest last.
   */
  private final List<OlapMember> parents = new ArrayList<>();
  /**
   * Next child index for each stacked parent, in a one-element array so it can be advanced in
   * place.
   */
  private final List<int[]> positions = new ArrayList<>();
  private int nextRoot;

  MultiChildrenRIterator(OlapMemberChildren roots) {
    this.roots = roots;
  }

  @Nullable
  @Override
  protected OlapMember safeNext() {
    while (!parents.isEmpty()) {
    int last = parents.size() - 1;
    OlapMember parent = parents.get(last);
    int[] position = positions.get(last);
    // Depth first, each member before its children: root R with children A (child A1) and B gives
    // R, A, A1, B.
    if (position[0] < parent.getChildrenCount()) {
      return enter(parent.getChild(position[0]++));
    }
    // A parent whose children are all returned leaves the stack, and its own parent continues.
    parents.remove(last);
    positions.remove(last);
    }
    if (nextRoot < roots.size()) {
    // A root is only entered once the whole tree of the previous root is done.
    return enter(roots.get(nextRoot++));
    }
    return null;
  }

  private OlapMember enter(OlapMember member) {
    // Leaves are never stacked, so the stack holds only members with children.
    if (member.getChildrenCount() > 0) {
    parents.add(member);
    positions.add(new int[]{0});
    }
    return member;
  }

  @Override
  public void reset() {
    parents.clear();
    positions.clear();
    nextRoot = 0;
  }

  @Override
  public OlapIterator<OlapMember> newInstance() {
    return new MultiChildrenRIterator(roots);
  }

  @Override
  public boolean isMemberIterator() {
    return true;
  }

  @Nullable
  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return null;
  }

  @Override
  public long fastEstimatedSize() {
    // Only the roots are counted, while the walk returns them and all their descendants, so the
    // real count is never smaller.
    return roots.size();
  }

  @Override
  public boolean mightHaveCalcMember() {
    return false;
  }
  }
}
