/*
 * Records member remappings in four parallel int lists, keeping the tuple-dimensionality index and
 * unique hierarchy member index of both the source and the target member. addUpdate appends to all
 * four lists together, so position i in each list describes the same update. The getters read
 * values back by that position, from 0 to getMemberCount() minus one.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.entity.member.OlapMember;

import gnu.trove.TIntArrayList;

public class S_HollowUpdate {
  private final TIntArrayList fromHierarchyIndex;
  private final TIntArrayList fromMemberIndex;
  private final TIntArrayList toHierarchyIndex;
  private final TIntArrayList toMemberIndex;

  public S_HollowUpdate() {
    fromHierarchyIndex = new TIntArrayList();
    fromMemberIndex = new TIntArrayList();
    toHierarchyIndex = new TIntArrayList();
    toMemberIndex = new TIntArrayList();
  }

  /**
   * The target member comes first and the source second, the reverse of the stored from/to order.
   */
  public void addUpdate(OlapMember toMember, OlapMember fromMember) {
    // Both members are first resolved to their fact-indexing member, so the stored indexes belong
    // to that member rather than to the one passed in.
    OlapMember fromMember_ = fromMember.getFactIndexingMember();
    fromHierarchyIndex.add(fromMember_.getTupleDimensionalityIndex());
    fromMemberIndex.add(fromMember_.getUniqueHierarchyMemberIndex());

    OlapMember toMember_ = toMember.getFactIndexingMember();
    toHierarchyIndex.add(toMember_.getTupleDimensionalityIndex());
    toMemberIndex.add(toMember_.getUniqueHierarchyMemberIndex());
  }

  public int getMemberCount() {
    return fromMemberIndex.size();
  }

  public int getFromHierarchyIndex(int pos) {
    return fromHierarchyIndex.get(pos);
  }

  public int getFromMemberIndex(int pos) {
    return fromMemberIndex.get(pos);
  }

  public int getToHierarchyIndex(int pos) {
    return toHierarchyIndex.get(pos);
  }

  public int getToMemberIndex(int pos) {
    return toMemberIndex.get(pos);
  }
}
