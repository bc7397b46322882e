package rallemex.dorvefen.olap.entity.result.slicer;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.IOlapSimpleExistsFilter;

import java.util.List;

/**
 * A tuple is kept when it exists with one of the slicer tuples: on each hierarchy of the slicer
 * tuple, its member is in the same branch (ancestor, descendant or itself).
 */
public class OlapSlicerSimpleExistsFilter implements IOlapSimpleExistsFilter {
  private final List<OlapTuple> tuples;

  public OlapSlicerSimpleExistsFilter(List<OlapTuple> tuples) {
    this.tuples = tuples;
  }

  @Override
  public boolean isAccepting(IOlapTuple tuple) {
    // One matching slicer tuple is enough; an empty list rejects every tuple.
    for (OlapTuple slicerTuple : tuples) {
      if (exists(slicerTuple, tuple)) {
        return true;
      }
    }
    return false;
  }

  private static boolean exists(OlapTuple slicerTuple, IOlapTuple tuple) {
    for (int ii = 0; ii < slicerTuple.getMemberCount(); ii++) {
      OlapMember slicerMember = slicerTuple.getMember(ii);
      OlapMember member = tuple.getMember(slicerMember.getHierarchy());
      // A hierarchy with no member in the tuple does not restrict it.
      if (member != null && !slicerMember.isSameBranch(member)) {
        return false;
      }
    }
    return true;
  }
}
