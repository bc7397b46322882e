/*
 * Links one base iterator with helper iterators whose hierarchies are attributes of the base
 * hierarchy. During a fast crossjoin, the attribute member for each position can then be derived
 * from the current base member instead of being iterated on its own. The helpers are built by
 * CjAttributesCrossjoinHelper and looked up by hierarchy, and asAttribute lets each iterator turn
 * itself into its attribute-crossjoin form bound to this object.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapAll4FactMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CjAttributesCrossjoin {

  private final CjFastListBaseIterator baseIter;
  private final CjAttributesCrossjoinHelper.CjHelper            firstNoBaseIter;
  private final boolean                      isFirstBase;
  /**
   * Numbers the base iterator as 0, then each helper's iterator as 1, 2, ... in list order.
   */
  private final Map<CjFastListBaseIterator, Integer>                 positions = new HashMap<>();
  private final Map<OlapHierarchy, CjAttributesCrossjoinHelper.CjHelper>
                                             helpers   = new HashMap<>();

  public CjAttributesCrossjoin(CjFastListBaseIterator baseIter,
      List<CjAttributesCrossjoinHelper.CjHelper> noBaseIters, boolean isFirstBase) {
    this.baseIter = baseIter;
    // noBaseIters must not be empty, since get(0) would throw.
    this.firstNoBaseIter = noBaseIters.get(0);
    this.isFirstBase = isFirstBase;
    int i = 0;
    this.positions.put(baseIter, i);
    for (int j = 0; j < noBaseIters.size(); j++) {
      CjFastListBaseIterator iter = noBaseIters.get(j).underlying;
      this.positions.put(iter, ++i);
    }
    noBaseIters.forEach(temporary -> helpers.put(temporary.underlying.getOlapHierarchy(), temporary));
  }

  public CjFastListBaseIterator asAttribute(CjFastListBaseIterator baseIter, boolean iterIsBase,
      boolean isFirstOfAttrCrossjoin) {
    return baseIter.asAttributeCrossjoin(this, iterIsBase, isFirstOfAttrCrossjoin);
  }

  public OlapMember getAttributeMember(OlapHierarchy hierarchy, OlapMember[] currentTuple) {
    // The base member must already sit in its slot of the tuple being built; a missing one is
    // treated as a programming error.
    OlapMember baseMember = currentTuple[baseIter.currenTuplePos];
    if (baseMember == null) {
      throw new CdShouldNotBeHereProgrammingException();
    }
    return getAttributeMember(hierarchy, baseMember);
  }

  protected OlapMember getAttributeMember(OlapHierarchy hierarchy, OlapMember baseMember) {
    CjAttributesCrossjoinHelper.CjHelper
        helper = helpers.get(hierarchy);
    // A hierarchy without a registered helper is a programming error, not a "no member" result.
    if (helper == null) {
      throw new CdShouldNotBeHereProgrammingException();
    }
    return helper.getMember(baseMember);
  }

  public CjFastListBaseIterator getBaseIterator() {
    return baseIter;
  }

  /**
   * Replaces the list with a single tuple holding the fact All member of the hierarchy of the
   * first tuple's first member. The list must not be empty.
   */
  public static List<OlapTuple> getAllMember(List<OlapTuple> members) {
    OlapMember firstMember = members.get(0).getMember(0);
    return Collections.singletonList(new OlapAll4FactMember(firstMember.getHierarchy()));
  }
}
