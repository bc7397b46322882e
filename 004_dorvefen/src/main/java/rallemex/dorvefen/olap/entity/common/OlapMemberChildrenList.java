package rallemex.dorvefen.olap.entity.common;

import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * Children kept in an array list, in insertion order or, with a comparator, in its order (equal
 * children in insertion order).
 */
public class OlapMemberChildrenList implements OlapMemberChildren {
  /**
   * This instance is shared by every empty node, and its add throws so that no child lands in all
   * of them at once.
   */
  private static final OlapMemberChildrenList EMPTY = new OlapMemberChildrenList(0) {
    @Override
    public void add(OlapMember member) {
      throw new UnsupportedOperationException("shared empty children list");
    }
  };

  private final ArrayList<OlapMember> members;
  @Nullable
  private final Comparator<OlapMember> order;

  public OlapMemberChildrenList(int initialCapacity) {
    this(initialCapacity, null);
  }

  public OlapMemberChildrenList(int initialCapacity, @Nullable Comparator<OlapMember> order) {
    this.members = new ArrayList<>(initialCapacity);
    this.order = order;
  }

  /**
   * The shared immutable empty list; replace it by a new list before adding children.
   */
  public static OlapMemberChildren emptyList() {
    return EMPTY;
  }

  @Override
  public int size() {
    return members.size();
  }

  @Override
  public boolean isEmpty() {
    return members.isEmpty();
  }

  @Override
  public OlapMember get(int index) {
    return members.get(index);
  }

  @Override
  public int indexOf(OlapMember member) {
    return members.indexOf(member);
  }

  @Override
  public void add(OlapMember member) {
    int size = members.size();
    // Fast path: an unordered list, an empty list, or a member not below the last child is
    // appended at the end.
    if (order == null || size == 0 || order.compare(members.get(size - 1), member) <= 0) {
      members.add(member);
      return;
    }
    // after the last child not greater than the member
    int low = 0;
    int high = size - 1;
    while (low <= high) {
      // The unsigned shift keeps the midpoint correct even if low + high overflows int.
      int mid = (low + high) >>> 1;
      if (order.compare(members.get(mid), member) <= 0) {
        low = mid + 1;
      } else {
        high = mid - 1;
      }
    }
    // low is the first child greater than the member, so equal children keep insertion order. For
    // example, keys 1,3,3,5 plus a new 3 give 1,3,3,3(new),5.
    members.add(low, member);
  }

  @Override
  public void clear() {
    members.clear();
  }

  @Override
  public void trimToSize() {
    members.trimToSize();
  }

  @Override
  public Iterable<OlapMember> iterable() {
    // This is a read-only view over the live list, so it reflects later adds.
    return Collections.unmodifiableList(members);
  }

  @Override
  @Nullable
  public OlapMember binaryRangeLookupFromKey4Comp(Object keyForCompare, boolean isAsc, boolean hasUnknown) {
    int low = 0;
    // With an unknown member the last slot is excluded. An empty list, or one holding only the
    // unknown member, skips the loop and gives null.
    int high = members.size() - (hasUnknown ? 2 : 1);
    OlapMember found = null;
    // finds the last child whose key is lower or equal (in the level order) than the given key
    while (low <= high) {
      int mid = (low + high) >>> 1;
      OlapMember member = members.get(mid);
      int cmp = member.getLevel().getDataHandler().naturalCompareWithKeyForCompare(member.getDataHandlerIdx(), keyForCompare);
      // The comparison is negated for descending levels, so the same search works in both orders.
      if (!isAsc) {
        cmp = -cmp;
      }
      // For keys 10,20,30 in ascending order, 25 finds 20, 30 finds 30, 35 finds 30, and 5 finds
      // null.
      if (cmp <= 0) {
        found = member;
        low = mid + 1;
      } else {
        high = mid - 1;
      }
    }
    return found;
  }

  @Override
  public String toString() {
    return members.toString();
  }
}
