package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

import org.jetbrains.annotations.Nullable;

/**
 * Ordered, indexable list of fact tuple definitions.
 */
public interface S_FactTuplesDef {
  int size();

  S_FactTupleDef get(int index);

  // retrieves a filtered subset of the tuple definitions
  S_FactTuplesDef asFiltered(@Nullable OlapBitmap listFilter);

  // checks whether the first tuple is made of a single measure
  default boolean isMemberMeasureList() {
    S_FactTupleDef tupleDef = get(0);
    return
      tupleDef.getMemberCount()==1
      && tupleDef.isMeasure();
  }
}
