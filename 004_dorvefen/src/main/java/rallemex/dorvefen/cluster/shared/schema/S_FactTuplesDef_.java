/*
 * List-backed S_FactTuplesDef whose asFiltered keeps only the tuples at the positions set in a
 * bitmap.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapIterator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class S_FactTuplesDef_ implements S_FactTuplesDef {
  private final List<? extends S_FactTupleDef> tuples;

  public S_FactTuplesDef_(List<? extends S_FactTupleDef> tuples) {
    this.tuples = tuples;
  }

  @Override
  public int size() {
    return tuples.size();
  }

  @Override
  public S_FactTupleDef get(int index) {
    return tuples.get(index);
  }

  /**
   * A null filter, or one whose cardinality equals the tuple count, returns this instance.
   * Otherwise a new list is built from the set positions in iterator order. For example, 5 tuples
   * with bits {0,3} give tuples 0 and 3.
   */
  @Override
  public S_FactTuplesDef asFiltered(@Nullable OlapBitmap listFilter) {
    if (listFilter == null) {
      return this;
    }

    int cardinality = (int) listFilter.cardinality();
    if (cardinality == tuples.size()) {
      return this;
    }

    List<S_FactTupleDef> ntuples
        = new ArrayList<>(cardinality);
    OlapBitmapIterator
        iter = listFilter.getIterator();
    // next() returns -1 once no set bits remain.
    for (int i; (i=iter.next())!=-1; ) {
      ntuples.add(tuples.get(i));
    }

    return new S_FactTuplesDef_(
        ntuples
    );
  }
}
