package rallemex.dorvefen.olap.entity.result.slicer;

import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.IOlapMembers;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The evaluated slicer (WHERE clause) of a select statement: a set of tuples.
 */
public class OlapResSlicer {
  private final OlapEvaluationContext context;
  private final List<OlapTuple> tuples;
  private final boolean membersCrossjoin;
  private final OlapSlicerFilter slicerDimensionFilter;

  public OlapResSlicer(OlapEvaluationContext context, OlapTupleDimensionalityCache cache, List<OlapTuple> tuples, boolean membersCrossjoin) {
    this.context = context;
    this.tuples = tuples;
    this.membersCrossjoin = membersCrossjoin;
    // The filter receives this slicer before construction ends, so the fields are assigned before
    // it is built.
    this.slicerDimensionFilter = new OlapSlicerFilter(this, cache);
  }

  public OlapEvaluationContext getContext() {
    return context;
  }

  public List<OlapTuple> getTupleList() {
    // The list passed to the constructor, not a copy.
    return tuples;
  }

  public int getTupleCount() {
    return tuples.size();
  }

  public OlapTuple getTuple(int index) {
    return tuples.get(index);
  }

  @Nullable
  public OlapTuple getAnyTuple() {
    // Null for an empty slicer, otherwise the first tuple.
    return tuples.isEmpty() ? null : tuples.get(0);
  }

  /**
   * The tuples are the crossjoin of sets of members (one set per hierarchy).
   */
  public boolean isMembersCrossjoin() {
    return membersCrossjoin;
  }

  public OlapTupleSet<OlapTuple> asSet() {
    return OlapSetFactory.instance(tuples);
  }

  /**
   * Filters the tuples existing with the slicer.
   */
  public OlapSlicerFilter getSlicerDimensionFilter() {
    return slicerDimensionFilter;
  }

  public void touchCategories() {
    for (OlapTuple tuple : tuples) {
      IOlapMembers.touchCategories(tuple);
    }
  }
}
