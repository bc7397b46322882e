package rallemex.dorvefen.olap.entity.set;

import rallemex.dorvefen.collection.OlapIterable;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.OlapIteratorHelper;
import rallemex.dorvefen.collection.olapiterator.OlapBaseIterator;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapTruncatedString;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.eval.select.context.OlapSetFormulaEvaluationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * An MDX set: an ordered collection of tuples of the same dimensionality, walked through an
 * iterator.
 */
public abstract class OlapTupleSet<T extends OlapTuple> extends OlapNonScalarAbstractEntity implements OlapIterable<T> {
  private static final long serialVersionUID = 1L;

  /**
   * An iterator on the tuples; a new instance when newInstance is set (e.g. for concurrent walks).
   */
  @Override
  public abstract OlapIterator<T> getIterator(boolean newInstance);

  /**
   * These base versions ask the shared iterator. OlapListTupleSet overrides them to answer from
   * its list.
   */
  @Nullable
  public OlapTupleDimensionality getTupleDimensionality() {
    return getIterator(false).getTupleDimensionality();
  }

  public long fastEstimatedSize() {
    return getIterator(false).fastEstimatedSize();
  }

  public boolean _isEmpty() {
    return getIterator(false)._isEmpty();
  }

  public int _sizeSlow() {
    return getIterator(false)._sizeSlow();
  }

  public T _getSlow(int index) {
    return getIterator(false)._getSlow(index);
  }

  public boolean isMembersCrossjoin() {
    return getIterator(false).isMembersCrossjoin();
  }

  public boolean mightHaveCalcMember() {
    return getIterator(false).mightHaveCalcMember();
  }

  public boolean isNeutralElement() {
    return false;
  }

  /**
   * The materialized set.
   */
  public OlapListTupleSet<T> asTupleList() {
    // Walks a new iterator instance, so the shared one keeps its position.
    return new OlapListTupleSet<>(OlapIteratorHelper.extractTuples(getIterator(true)), getTupleDimensionality());
  }

  /**
   * The first count tuples; all of them for a negative count (no limit, e.g. OlapITupleList).
   */
  public OlapListTupleSet<T> limit(int count) {
    // A count of 0 gives an empty set, e.g. count 2 on {a,b,c} gives {a,b}.
    List<T> tuples = new ArrayList<>();
    OlapIterator<T> iterator = getIterator(true);
    iterator.reset();
    T tuple;
    // The count test comes before next(), so no tuple past the limit is pulled from the iterator.
    while ((count < 0 || tuples.size() < count) && (tuple = iterator.next()) != null) {
      tuples.add(tuple);
    }
    return new OlapListTupleSet<>(tuples, getTupleDimensionality());
  }

  /**
   * The last count tuples.
   */
  public OlapListTupleSet<T> tail(int count) {
    // Reads the whole set, then copies the last count tuples so the result does not hold a view on
    // the full list. For example, count 2 on {a,b,c} gives {b,c}, and a count above the size gives
    // every tuple. A negative count starts past the end, and subList throws.
    List<T> tuples = OlapIteratorHelper.extractTuples(getIterator(true));
    return new OlapListTupleSet<>(new ArrayList<>(tuples.subList(Math.max(0, tuples.size() - count), tuples.size())), getTupleDimensionality());
  }

  /**
   * The order of the tuples is meaningless (e.g. the tuples of a slicer).
   */
  public boolean isUnorder() {
    return false;
  }

  /**
   * The set as passed to the lambda evaluations (they identify it by its instance).
   */
  public OlapTupleSet<T> asIdentifiableSet() {
    return this;
  }

  /**
   * The tuples from 'from' to 'to' (both included, in the set order); empty when 'from' is not in
   * the set, up to the end when 'to' is not in it.
   */
  public OlapTupleSet<T> range(OlapMember from, OlapMember to) {
    List<T> tuples = new ArrayList<>();
    OlapIterator<T> iterator = getIterator(true);
    iterator.reset();
    // 'from' is matched before the add, so it is included. A tuple equal to both bounds yields
    // just that tuple. For example, range(b,d) on {a,b,c,d,e} gives {b,c,d}, while range(d,b)
    // gives {d,e}.
    boolean in = false;
    T tuple;
    while ((tuple = iterator.next()) != null) {
      if (!in && tuple.equals(from)) {
        in = true;
      }
      if (in) {
        tuples.add(tuple);
        if (tuple.equals(to)) {
          break;
        }
      }
    }
    return new OlapListTupleSet<>(tuples, getTupleDimensionality());
  }

  /**
   * For a crossjoin of member sets, the same crossjoin with each member set decorated; null when
   * the set is not such a crossjoin.
   */
  @Nullable
  public OlapTupleSet<T> decorateMemberCrossjoin(Function<OlapIterator<OlapMember>, OlapIterator<OlapMember>> decorator) {
    OlapBaseIterator<T> decorated = getIterator(false).decorateMemberCrossjoin(decorator);
    // A set that is not such a crossjoin gives null, not an empty set.
    return decorated == null ? null : OlapSetFactory.instance(decorated);
  }

  /**
   * The materialized set for a named set declaration; fails when larger than limit.
   */
  public OlapTupleSet<T> convertToMaterializedNamedSet(OlapSetFormulaEvaluationContext context, String setName, int limit) {
    List<T> tuples = OlapIteratorHelper.extractTuplesForSetMaterialization(context, getIterator(true), setName, limit);
    return new OlapListTupleSet<>(tuples, getTupleDimensionality());
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.SET;
  }

  @Override
  protected OlapTupleSet<?> toSet_(IOlapPrepareContext context) {
    // A set converts to itself, and isToSetApplicable below is always true for it.
    return this;
  }

  @Override
  public boolean isToSetApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString {
    StringBuilder sb = new StringBuilder("{");
    OlapIterator<T> iterator = getIterator(true);
    iterator.reset();
    T tuple;
    boolean first = true;
    while ((tuple = iterator.next()) != null) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      // Each tuple is written whole, without truncation, and the length is checked only after it.
      sb.append(tuple.toMdxString(nameContext, false, -1));
      // A maxSize of 0 or less disables the limit. Truncated text never gets the closing brace.
      // For example, with maxSize 5 and tuples written as [A] and [B], the text reaches "{[A],
      // [B]" (9 chars) and throws "{[A],...".
      if (truncate && maxSize > 0 && sb.length() > maxSize) {
        throw new OlapTruncatedString(sb.substring(0, maxSize) + "...");
      }
    }
    return sb.append('}').toString();
  }

  @Override
  public String getFriendlyTypeName() {
    return "set";
  }

  @Override
  public String toStringForDebugger() {
    return "set(" + fastEstimatedSize() + ")";
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + fastEstimatedSize() + ")";
  }
}
