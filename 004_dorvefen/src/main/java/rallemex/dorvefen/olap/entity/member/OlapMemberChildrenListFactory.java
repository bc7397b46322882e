package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.enums.OlapMemberNotKeyOrder;
import rallemex.dorvefen.olap.entity.common.OlapMemberChildren;
import rallemex.dorvefen.olap.entity.common.OlapMemberChildrenList;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public abstract class OlapMemberChildrenListFactory {
  /**
   * A new (modifiable) list for the children at the given level, kept in the member order of the
   * level; small for the levels with few members.
   */
  public static OlapMemberChildren buildEmptyChildrenList(@Nullable OlapLevel childrenLevel) {
    // The capacity is 4 without a level and is otherwise clamped to 1..16, e.g. 0 members gives 1,
    // 7 gives 7 and 200 gives 16.
    int capacity = childrenLevel == null ? 4 : Math.max(1, Math.min(16, childrenLevel.getMemberCount()));
    return new OlapMemberChildrenList(capacity, childrenLevel == null ? null : buildOrder(childrenLevel));
  }

  /**
   * The order of the members of the level by name or by key (members without a key first or last
   * as the level says); null when they keep their loading order.
   */
  @Nullable
  private static Comparator<OlapMember> buildOrder(OlapLevel level) {
    boolean desc = level.getOrderKind().isDec();
    switch (level.getOrderBy()) {
      case BY_NAME:
        Comparator<OlapMember> byName = Comparator.comparing(OlapMember::getNameX, String.CASE_INSENSITIVE_ORDER);
        return desc ? byName.reversed() : byName;
      case BY_KEY:
        // Keyless members sort first with -1 and last with +1, and a descending order does not
        // change this.
        int noKeySign = level.getOrderNoKey() == OlapMemberNotKeyOrder.FIRST ? -1 : 1;
        return (m1, m2) -> {
          boolean noKey1 = hasNoKey(m1);
          boolean noKey2 = hasNoKey(m2);
          if (noKey1 || noKey2) {
            // Two keyless members compare equal, so they keep their insertion order relative to
            // each other.
            return noKey1 == noKey2 ? 0 : (noKey1 ? noKeySign : -noKeySign);
          }
          // Both keys are non-null here, because keyless members were handled above.
          int cmp = m1.getKey().compareTo(m2.getKey());
          return desc ? -cmp : cmp;
        };
      default:
        return null;
    }
  }

  private static boolean hasNoKey(OlapMember member) {
    OlapMemberKey key = member.getKey();
    return key == null || key.isNoValueKey();
  }
}
