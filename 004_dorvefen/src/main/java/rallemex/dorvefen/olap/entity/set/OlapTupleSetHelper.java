package rallemex.dorvefen.olap.entity.set;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class OlapTupleSetHelper {
  /**
   * Whether the tuples are exactly the crossjoin of their members per position (i.e. their count
   * is the product of the distinct members count of each position).
   */
  public static boolean isCrossjoin(Iterable<? extends OlapTuple> tuples) {
    List<Set<OlapMember>> membersByPos = new java.util.ArrayList<>();
    long count = 0;
    for (OlapTuple tuple : tuples) {
      // The first tuple fixes the number of positions, and a tuple with any other member count
      // means no crossjoin.
      if (membersByPos.isEmpty()) {
        for (int i = 0; i < tuple.getMemberCount(); i++) {
          membersByPos.add(new HashSet<>());
        }
      }
      if (tuple.getMemberCount() != membersByPos.size()) {
        return false;
      }
      for (int i = 0; i < tuple.getMemberCount(); i++) {
        membersByPos.get(i).add(tuple.getMember(i));
      }
      count++;
    }
    long expected = 1;
    for (Set<OlapMember> members : membersByPos) {
      expected *= members.size();
    }
    // For example, (a,x),(a,y),(b,x),(b,y) gives 2 x 2 = 4, which matches the 4 tuples. Dropping
    // (b,y) leaves 3, which is not 4, and a duplicate makes 5, which is not 4. An empty input has
    // count 0 against an expected 1, so it gives false.
    return count == expected;
  }
}
