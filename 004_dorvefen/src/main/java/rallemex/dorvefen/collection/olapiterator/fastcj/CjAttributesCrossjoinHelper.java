/*
 * Decides whether iterators of a fast crossjoin can be driven from one base iterator as attribute
 * crossjoins, and if so rewires them. add is called with each other iterator. It keeps those whose
 * single-member tuples lie on one level of a hierarchy related to the base hierarchy, recording
 * their members' data handler indices in a bitset, and some conflicts disable the base entirely.
 * setup then keeps a usable set of helpers and shrinks the base and helper lists against each
 * other. It orders the base list when helpers come before it, then replaces the affected entries
 * of the iterator list with attribute-crossjoin iterators.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.collection.CdArrayList;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CjAttributesCrossjoinHelper {

  private List<CjHelper> noBaseIters = new ArrayList<>();
  private final CjFastListBaseIterator baseIter;
  /**
   * Set by add when it meets the base's own hierarchy or an unsuitable base level. Once set, no
   * more helpers are collected and setup does nothing.
   */
  private boolean baseNotCompatible = false;
  /**
   * True when no helper precedes the base in the crossjoin; it is computed in reduceInitialLists.
   */
  private boolean isFirstBase;

  public CjAttributesCrossjoinHelper(CjFastListBaseIterator baseIter) {
    this.baseIter = baseIter;
  }

  public void setup(List<CjFastListBaseIterator> iteratorList) {
    if (this.baseNotCompatible || noBaseIters.isEmpty()) {
      // this iterator cannot be used for fast attribute cj.
      return;
    }
    if(!isFirstBase){
      CdArrayList<CjHelper> helpersByPosition = new CdArrayList<>();
      noBaseIters.forEach(cjHelper -> helpersByPosition.set(cjHelper.underlying.index, cjHelper));
      // Walks down from the position just before the base while each position holds a helper;
      // firstHole is the first position without one, or -1. Example: with the base at 3 and
      // helpers at 0, 2 and 4, position 2 has a helper and 1 does not, so firstHole is 1. Helpers
      // 2 and 4 are kept and 0 is dropped.
      int i = baseIter.index - 1;
      while (i >= 0 && helpersByPosition.getExtra(i, null) != null) {
        i--;
      }
      int firstHole = i;
      noBaseIters = noBaseIters.stream()
          .filter(cjHelper -> cjHelper.underlying.index > firstHole)
          .collect(Collectors.toList());
    }
    // Gives up when the filtering left no helper, or when reduction emptied the base list or a
    // helper list.
    if (noBaseIters.isEmpty() || reduceInitialLists()) {
      // this iterator cannot be used for fast attribute cj.
      return;
    }
    sortBaseList();
    CjAttributesCrossjoin crossjoin = new CjAttributesCrossjoin(baseIter, noBaseIters, isFirstBase);
    // Picks the iterator that starts the attribute crossjoin: the base when no helper precedes it,
    // otherwise the first remaining helper. Reference equality then tells each wrapper whether it
    // is that one.
    final Object firstIterator =  isFirstBase ? baseIter : noBaseIters.get(0);
    // Each participating entry of iteratorList is replaced at its own index, so positions in the
    // crossjoin stay the same.
    iteratorList.set(baseIter.index, crossjoin.asAttribute(baseIter, true, baseIter == firstIterator));
    noBaseIters.forEach(temporary -> iteratorList
        .set(temporary.underlying.index,
            crossjoin.asAttribute(temporary.underlying, false, temporary == firstIterator)));
  }

  /**
   * checks if the positions of the available iterators are not compact
   *
   * @return <tt>true</tt> if positions are duplicated or have gaps, <tt>false</tt> otherwise.
   */
  private boolean attributesAreCompact() {
    Set<Integer> positions = new HashSet<>();
    positions.add(baseIter.index);
    noBaseIters.forEach(i -> positions.add(i.underlying.index));
    int count = 1 + noBaseIters.size();
    Integer min = positions.stream().min(Integer::compareTo).get();
    Integer max = positions.stream().max(Integer::compareTo).get();
    return positions.size() != count ||
        (max - min) != count - 1;
  }

  /**
   * Orders the base tuples by key, used only when helpers precede the base. The key is the
   * position of the base member's attribute member in each preceding helper's list, in helper
   * order, then the tuple's original base position as a tie breaker. Example: one helper listing
   * [A, B] and base tuples x→B, y→A, z→B get keys (1,0), (0,1) and (1,2), so the order becomes y,
   * x, z.
   */
  private void sortBaseList() {
    if (isFirstBase) {
      return;
    }
    OlapTuple[] baseMembers = baseIter.tupleList.toArray(new OlapTuple[0]);
    List<CjHelper> beforeIter = noBaseIters.stream()
        .filter(CjHelper::isBeforeBase)
        .collect(Collectors.toList());
    List<Map<OlapTuple, Integer>> caches = beforeIter.stream()
        .map(cjHelper -> {
          Map<OlapTuple, Integer> cache = new HashMap<>();
          Arrays
              .stream(baseMembers)
              .forEach(olapTuple -> cache.put(olapTuple, cjHelper.getPositionInList(olapTuple.getMember(0))));
          return cache;
        })
        .collect(Collectors.toList());
    Map<OlapTuple, Integer> baseMap = new HashMap<>();
    for (int i = 0; i < baseIter.tupleList.size(); i++) {
      OlapTuple olapTuple = baseIter.tupleList.get(i);
      baseMap.put(olapTuple, i);
    }
    caches.add(baseMap);
    Arrays.parallelSort(baseMembers, (base1, base2) -> {
      for (Map<OlapTuple, Integer> cache : caches) {
        // Every base tuple was put into every cache above, so these lookups always find a value.
        int pos1 = cache.get(base1);
        int pos2 = cache.get(base2);
        int comp = Integer.compare(pos1, pos2);
        if (comp != 0) {
          return comp;
        }
      }
      return 0;
    });
    baseIter.resetTupleList(Arrays.asList(baseMembers));
  }

  /**
   * Returns true when the crossjoin is of no use because the base list or any helper list became
   * empty. Each helper first narrows the base list to base members whose attribute member is in
   * its set. When helpers precede the base, each helper's own list is also narrowed to members
   * reached from some remaining base member.
   */
  private boolean reduceInitialLists() {
    isFirstBase = noBaseIters.stream().noneMatch(CjHelper::isBeforeBase);
    noBaseIters.forEach(CjHelper::reduceBaseLists);
    if (!isFirstBase) {
      noBaseIters.forEach(CjHelper::reduceTupleList);
    }
    return baseIter.tupleList.isEmpty() || noBaseIters.stream().anyMatch(h -> h.isEmpty());
  }

  public void add(CjFastListBaseIterator iterJ) {
    // Ignores the base itself, and every iterator once the base is marked incompatible.
    if (baseIter == iterJ || baseNotCompatible) {
      return; // no optimization for itself
    }
    OlapHierarchy baseHierarchy = getOlapBaseHierarchy();
    OlapHierarchy hierarchyJ = iterJ.getOlapHierarchy();
    // A second iterator on the base's own hierarchy disables the optimisation for this base
    // altogether.
    if (baseHierarchy == hierarchyJ) {
      this.baseNotCompatible = true;
      return;
    }
    // Only single-member tuples from a hierarchy with one relation to the base are candidates;
    // other iterators are ignored without affecting the base.
    if (iterJ.getTupleNumberOfMembers() == 1 && baseHierarchy.hasOneRelationWithBase(
        hierarchyJ)) {
      OlapLevel baseLevel = baseIter.getOlapLevel();
      // A base with no level, a level that is not its last, or a level belonging to iterJ's
      // hierarchy makes this base unusable.
      if (baseLevel == null
          || !baseLevel.isLast()
          || baseLevel.getHierarchy() == iterJ.getOlapHierarchy()) {
        this.baseNotCompatible = true;
        return;
      }
      // Each candidate member's data handler index becomes a bit. A member on a different level
      // from the first, a negative or repeated index, or a member count other than one rejects
      // only this candidate.
      BitSet bitset = new BitSet();
      OlapLevel level = null;
      for (OlapTuple olapTuple : iterJ.tupleList) {
        OlapMember member = olapTuple.getMember(0);
        level = level == null ? member.getLevel() : level;
        int bitPos = getIdx(member);
        if (level != member.getLevel()
            || bitPos < 0
            || bitset.get(bitPos)
            || member.getMemberCount() != 1) {
          return;
        }
        bitset.set(bitPos);
      }
      // An empty candidate list leaves level null and adds no helper, which keeps CjHelper's read
      // of the first tuple valid.
      if (level == null) {
        return;
      }
      noBaseIters.add(new CjHelper(baseIter, iterJ, bitset));
    }
  }

  private static int getIdx(OlapMember member) {
    return member.getDataHandlerIdx();
  }

  private OlapHierarchy getOlapBaseHierarchy() {
    return getOlapBaseHierarchy(baseIter);
  }

  private OlapHierarchy getOlapBaseHierarchy(CjFastListBaseIterator base) {
    return base.getOlapHierarchy();
  }

  /**
   * Holds one attribute-side iterator and the bitset of its member indices, and maps base members
   * onto it. getMatchingMember takes the base member's attribute member on this hierarchy and
   * lifts it to this helper's level, then exists checks that member's index in the bitset.
   */
  public static class CjHelper {

    final CjFastListBaseIterator underlying;
    private final OlapHierarchy               hierarchy;
    private final OlapLevel                       level;
    private final CjFastListBaseIterator basedOn;
    private final BitSet setExisting;
    private final boolean isBeforeBase;

    public CjHelper(CjFastListBaseIterator basedOn, CjFastListBaseIterator underlying,
        BitSet setExisting) {
      // Level and hierarchy come from the first tuple, so the underlying list must not be empty.
      this.level = underlying.tupleList.get(0).getMember(0).getLevel();
      this.underlying = underlying;
      this.hierarchy = level.getHierarchy();
      this.setExisting = setExisting;
      this.basedOn = basedOn;
      // True when this iterator sits before the base in the crossjoin.
      this.isBeforeBase = basedOn.index > underlying.index;
    }

    public boolean isEmpty() {
      return underlying.tupleList.isEmpty();
    }

    protected OlapMember getMatchingMember(OlapMember member) {
      OlapMember attributeMember = member
          .getAttributeMember(hierarchy);
      return attributeMember == null ? null : attributeMember.getAncestor(level);
    }

    public static int getIdx(OlapMember member) {
      return member.getDataHandlerIdx();
    }

    protected boolean exists(OlapMember matchingMember) {
      return matchingMember != null && setExisting.get(getIdx(matchingMember));
    }

    void reduceBaseLists() {
      List<OlapTuple> originalList = underlying.tupleList;
      // When the list covers every member of its level, every attribute member exists, so
      // filtering the base would remove nothing.
      if (level.getMemberCount() == originalList.size()) {
        // no member can be removed
        return;
      }
      List<OlapTuple> basedOnTupleList = basedOn.tupleList;
      // Keeps base tuples whose attribute member is in the set. For example, with set {A} and base
      // members mapping to A, to B and to nothing, only the first is kept.
      List<OlapTuple> newList = basedOnTupleList.stream().filter(tuple -> {
        OlapMember matchingMember = getMatchingMember(tuple.getMember(0));
        return matchingMember != null && exists(matchingMember);
      }).collect(Collectors.toList());

      if (newList.size() != basedOnTupleList.size()) {
        basedOn.resetTupleList(newList);
      }
    }

    void reduceTupleList() {
      List<OlapTuple> originalList = underlying.tupleList;
      // The same shortcut on the base side: a base list holding every member of its level can
      // reach any attribute member.
      if (basedOn.getOlapLevel().getMemberCount() == basedOn.tupleList.size()) {
        // no member can be removed
        return;
      }
      // first fill the bitsets
      BitSet definedInBasedOn = new BitSet();
      // Collects the indices of attribute members reachable from the remaining base members, then
      // keeps only helper tuples whose index was collected.
      basedOn.tupleList.forEach(olapTuple -> {
        OlapMember matchingMember = getMatchingMember(olapTuple.getMember(0));
        if (matchingMember != null) {
          definedInBasedOn.set(getIdx(matchingMember));
        }
      });
      List<OlapTuple> newList = originalList
          .stream()
          .filter(olapTuple -> definedInBasedOn.get(getIdx(olapTuple.getMember(0))))
          .collect(Collectors.toList());

      if (newList.size() != originalList.size()) {
        underlying.resetTupleList(newList);
      }
    }

    public boolean isBeforeBase() {
      return isBeforeBase;
    }

    public OlapMember getMember(OlapMember baseMember) {
      OlapMember member = getMatchingMember(baseMember);
      // Returns null when the base member has no attribute member on this hierarchy, or when that
      // member is not among the helper's members.
      if (member != null && exists(member)) {
        return member;
      }
      return null;
    }

    public int getPositionInList(OlapMember baseMember) {
      OlapMember member = getMatchingMember(baseMember);
      // Gives the position used as a sort key by sortBaseList; List.indexOf gives -1 when the
      // member is absent.
      return underlying.tupleList.indexOf(member);
    }
  }

}
