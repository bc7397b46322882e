package rallemex.dorvefen.olap.entity.tuple;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.model.IResHierarchy;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

public interface IOlapTuple extends IOlapMembers {
  OlapTupleDimensionality getTupleDimensionality();

  /**
   * Copies the members of this tuple into the array starting at the given position.
   */
  default void addMembersInArray(OlapMember[] members, int pos) {
    for (int i = 0; i < getMemberCount(); i++) {
      members[pos + i] = getMember(i);
    }
  }

  @Nullable
  default OlapMember getMember(IResHierarchy hierarchy) {
    for (int i = 0; i < getMemberCount(); i++) {
      OlapMember member = getMember(i);
      if (member.getHierarchy() == hierarchy) {
        return member;
      }
    }
    return null;
  }

  /**
   * A tuple without members is never calculated.
   */
  default boolean isCalculated() {
    for (int i = 0; i < getMemberCount(); i++) {
      if (getMember(i).isCalculated()) {
        return true;
      }
    }
    return false;
  }
}
