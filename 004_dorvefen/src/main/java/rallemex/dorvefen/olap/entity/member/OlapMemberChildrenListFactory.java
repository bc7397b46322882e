package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.olap.entity.common.OlapMemberChildren;
import rallemex.dorvefen.olap.entity.common.OlapMemberChildrenList;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

import org.jetbrains.annotations.Nullable;

public abstract class OlapMemberChildrenListFactory {
  /**
   * A new (modifiable) list for the children at the given level; small for the levels with few
   * members.
   */
  public static OlapMemberChildren buildEmptyChildrenList(@Nullable OlapLevel childrenLevel) {
    int capacity = childrenLevel == null ? 4 : Math.max(1, Math.min(16, childrenLevel.getMemberCount()));
    return new OlapMemberChildrenList(capacity);
  }
}
