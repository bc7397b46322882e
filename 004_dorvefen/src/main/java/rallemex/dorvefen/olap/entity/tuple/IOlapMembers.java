package rallemex.dorvefen.olap.entity.tuple;

import rallemex.dorvefen.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;

/**
 * Ordered list of members (one per hierarchy).
 */
public interface IOlapMembers {
  int getMemberCount();

  OlapMember getMember(int index);

  /**
   * Touches the category members of the tuple so that their (lazy) logic is set up before use.
   */
  static void touchCategories(IOlapMembers members) {
    // Only category members are touched, in member order. A list with no members does nothing.
    for (int i = 0; i < members.getMemberCount(); i++) {
      OlapMember member = members.getMember(i);
      if (member instanceof OlapAbstractCategoryMember) {
        member.touch();
      }
    }
  }
}
