/*
 * Orders members by a path of integer positions such as 1.3.0. Paths are compared element by
 * element and then by length, so a rank always sorts before any rank extended from it by the
 * (rank, position) constructor.
 */
package rallemex.dorvefen.olap.entity.member;

import gnu.trove.TIntArrayList;

public class OlapMemberRank implements Comparable<OlapMemberRank> {
  private final TIntArrayList      positions;

  public OlapMemberRank(int... positions) {
    this.positions = new TIntArrayList(positions);
  }

  /**
   * Keeps the caller's list itself, not a copy, so later changes to that list change this rank.
   */
  public OlapMemberRank(TIntArrayList positions) {
    this.positions = positions;
  }

  /**
   * Copies the parent's positions before appending, so the parent rank is left unchanged. For
   * example, 1.3 with position 0 gives 1.3.0.
   */
  public OlapMemberRank(OlapMemberRank rank, int position) {
    this.positions = new TIntArrayList(rank.positions.toNativeArray());
    this.positions.add(position);
  }

  @Override
  public int compareTo(OlapMemberRank that) {
    int thisSize = this.positions.size();
    int thatSize = that.positions.size();
    // A position missing from the other rank counts as -1. For example, [1,2] against [1] compares
    // 2 with -1 at index 1 and returns 1.
    for(int idx = 0; idx < thisSize; idx++) {
      int thisPosition = idx < thisSize ? this.positions.get(idx) : -1;
      int thatPosition = idx < thatSize ? that.positions.get(idx) : -1;
      int positionCmp = thisPosition < thatPosition ? -1 : (thisPosition == thatPosition ? 0 : 1);
      if (positionCmp != 0) {
        return positionCmp;
      }
    }

    // Reached only when every position of this rank matches, so the shorter path sorts first; [1]
    // against [1,2] gives -1.
    return thisSize < thatSize ? -1 : (thisSize == thatSize ? 0 : 1);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    OlapMemberRank that = (OlapMemberRank)o;

    // Equality follows compareTo, so ranks with the same positions are equal.
    return this.compareTo(that) == 0;
  }

  @Override
  public int hashCode() {
    return positions.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int idx=0; idx < positions.size(); idx++) {
      if (idx > 0) {
        sb.append(".");
      }
      sb.append(positions.get(idx));
    }
    return sb.toString();
  }
}
