/*
 * Passes on only the elements of a wrapped OlapIterator that its filter accepts. Size estimates,
 * dimensionality, measures and calculated-member hints all come straight from the wrapped
 * iterator. Rewrites such as the fast crossjoin or member-crossjoin decoration are applied to the
 * wrapped iterator, and the result is wrapped again with the same filter, so filtering still
 * applies after optimisation.
 */
package rallemex.dorvefen.collection.olapiterator;

import rallemex.dorvefen.collection.IOlapIteratorFilter;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class OlapFilterIterator<T> extends OlapBaseIterator<T> {
  private final OlapIterator<T>      iterator;
  private final IOlapIteratorFilter<? super T> filter;

  public OlapFilterIterator(OlapIterator<T> iterator, IOlapIteratorFilter<? super T> filter) {
    super();
    this.iterator = iterator;
    this.filter = filter;
  }

  @Override
  @Nullable public OlapIterator<T> fastCrossjoinForNonEmptyProcessing(
      OlapFastCrossjoinContext crossjoinContext) {
    // The rewrapped iterator shares this filter instance; only newInstance creates a fresh filter.
    // A null from the wrapped iterator means it has no optimised form, and that null is passed on.
    OlapIterator<T> optimized = iterator.fastCrossjoinForNonEmptyProcessing(crossjoinContext);
    if (optimized == null) {
      return null;
    }
    return new OlapFilterIterator<T>(optimized, filter);
  }

  @Nullable @Override public OlapTupleDimensionality getTupleDimensionality() {
    return iterator.getTupleDimensionality();
  }

  @Nullable
  @Override public List<OlapMember> tryExtractMeasures(OlapHierarchy measureHierarchy) {
    return iterator.tryExtractMeasures(measureHierarchy);
  }

  @Override public long fastEstimatedSize() {
    return iterator.fastEstimatedSize();
  }

  @Override public boolean mightHaveCalcMember() {
    return iterator.mightHaveCalcMember();
  }

  @Override public boolean isMembersCrossjoin() {
    // Either the wrapped iterator or the base class can report a members crossjoin.
    return iterator.isMembersCrossjoin() || super.isMembersCrossjoin();
  }

  @Override
  public OlapBaseIterator<T> decorateMemberCrossjoin(
      Function<OlapIterator<OlapMember>, OlapIterator<OlapMember>> t) {
    OlapBaseIterator<T> underlying = iterator.decorateMemberCrossjoin(t);
    // A null from the wrapped iterator is passed on rather than wrapped.
    return underlying == null ? null : new OlapFilterIterator<>(underlying, filter);
  }

  @Override public void reset() {
    // The filter is reset together with its source, so any state it keeps for one pass starts
    // over.
    filter.reset();
    iterator.reset();
  }

  @Override protected T safeNext() {
    T t;
    // The empty loop body skips rejected elements. A null from the wrapped iterator ends the loop
    // and is returned as end of iteration, so the filter never sees null.
    while ((t = iterator.next()) != null && !filter.accept(t)) {
      ;
    }
    return t;
  }

  @Override public OlapIterator<T> newInstance() {
    // Both the source and the filter are copied, so the new iterator shares no filter state with
    // this one.
    return new OlapFilterIterator<T>(iterator.newInstance(), filter.newInstance());
  }

  public OlapIterator getUnderlyingIterator() {
    return iterator;
  }

  public OlapFilterIterator<T> withUnderlying(OlapIterator<T> iter) {
    return new OlapFilterIterator<>(iter, filter);
  }

  public IOlapIteratorFilter<? super T> getFilter() {
    return filter;
  }
}
