package rallemex.dorvefen.olap.entity.result.slicer;

import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.filter.dimension.IOlapSimpleExistsFilter;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.eval.select.OlapAxisInstr;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the tuples existing with (one of) the slicer tuples, on the dimensions they share; the
 * exists filters are built once per tuple dimensionality.
 */
public class OlapSlicerFilter implements OlapTupleFilter {
  final OlapResSlicer slicer;
  private final OlapTupleDimensionalityCache cache;
  private final OlapBitSet slicerDimensions = new OlapBitSet();
  private final Map<OlapBitSet, IOlapSimpleExistsFilter> filters = new ConcurrentHashMap<>();

  OlapSlicerFilter(OlapResSlicer slicer, OlapTupleDimensionalityCache cache) {
    this.slicer = slicer;
    this.cache = cache;
    // Each slicer tuple is given slicerDimensions; createFilter reads it as the set of dimensions
    // the slicer covers.
    for (OlapTuple tuple : slicer.getTupleList()) {
      tuple.setDimensionBitSet(slicerDimensions);
    }
  }

  @Override
  public boolean isAccepting(IOlapTuple tuple) {
    // An empty slicer restricts nothing.
    if (slicer.getTupleCount() == 0) {
      return true;
    }
    // Tuples of the same dimensionality share one filter, built from the first such tuple seen.
    OlapBitSet key = tuple.getTupleDimensionality().asBitSet();
    IOlapSimpleExistsFilter filter = filters.get(key);
    // The plain get keeps the hit path off computeIfAbsent; on concurrent misses, computeIfAbsent
    // still builds each filter once.
    if (filter == null) {
      filter = filters.computeIfAbsent(key, k -> createFilter(tuple));
    }
    return filter.isAccepting(tuple);
  }

  private IOlapSimpleExistsFilter createFilter(IOlapTuple tuple) {
    OlapBitSet matchingDim = new OlapBitSet();
    for (int i = 0; i < tuple.getMemberCount(); i++) {
      int dimensionIndex = tuple.getMember(i).getDimension().getDimensionalityIndex();
      // Only the dimensions the tuple shares with the slicer are kept for the filter.
      if (slicerDimensions.get(dimensionIndex)) {
        matchingDim.set(dimensionIndex);
      }
    }
    // a tuple sharing no dimension with the slicer is not restricted by it
    if (matchingDim.isEmpty()) {
      return t -> true;
    }
    return OlapSlicerExistsFilterFactory.createSlicer(cache, tuple, matchingDim, this);
  }

  /**
   * The filter of the tuples of the axis (the slicer restricts the axes the same way).
   */
  public OlapTupleFilter asAxisFilter(OlapAxisInstr axisInstr) {
    // The axis instruction is not used: every axis gets this same filter.
    return this;
  }
}
