/*
 * Builds exists filters that test whether a tuple falls inside a slicer or sub-select tuple list.
 * Both entry points project the list onto the dimensions set in matchingDim with
 * buildCompactedList and then call simplify. For a crossjoin-shaped list, simplify returns
 * per-dimension bitmaps plus sorted member lists for hierarchies the tested tuple also has, and
 * asSimpleFilter wraps them. For any other shape the compacted tuples go to a tuple-list filter.
 * The sub-select path adds a shortcut for one-member tuples (asFilter) and keeps calculated
 * members as whole tuples.
 */
package rallemex.dorvefen.olap.entity.result.slicer;

import rallemex.common.collection.CdPair;
import rallemex.common.collection.CdSortedList;
import rallemex.dorvefen.collection.OlapDistinctIterableTupleSet;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapTupleSetHelper;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.filter.dimension.IOlapSimpleExistsFilter;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapSimpleBitmapExistsFilter;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapSimpleEmptyExistsFilter;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.eval.subselect.dimension.OlapSubSelectSimpleExistFilter;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;
import rallemex.dorvefen.olap.index.bitmap.RoaringBitmapOrTor;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTorSimpleBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSlicerExistsFilterFactory {
  /**
   * Takes the context, the crossjoin flag and the tuple list from the slicer held by filter, so
   * callers supply only the cache, the tested tuple and matchingDim.
   */
  public static IOlapSimpleExistsFilter createSlicer(OlapTupleDimensionalityCache cache, IOlapTuple tuple, OlapBitSet matchingDim, OlapSlicerFilter filter) {
    OlapEvaluationContext context = filter.slicer.getContext();
    boolean isMembersCrossjoin = filter.slicer.isMembersCrossjoin();
    List<OlapTuple> tupleList = filter.slicer.getTupleList();
    OlapDistinctIterableTupleSet<OlapTuple> compactedList = buildCompactedList(
        context,
        cache,
        matchingDim,
        tupleList
    );

    if (compactedList.size() == 0) {
      return OlapSimpleEmptyExistsFilter.INSTANCE;
    }

    CdPair<List<OlapSimpleBitmapExistsFilter.Duo>, Map<Integer, CdSortedList<OlapMember>>> pair = simplify(
        compactedList,
        tuple,
        matchingDim,
        isMembersCrossjoin
    );

    // A null pair means the list is not crossjoin-shaped, so every compacted tuple is kept and
    // matched as a whole.
    if (pair == null) {
      return new OlapSlicerSimpleExistsFilter(
          compactedList.asList()
      );
    }

    return asSimpleFilter(pair);
  }

  /**
   * Unlike the slicer path, this accepts an empty list and a null context, and hasCalcMember lets
   * the caller ask for calculated members to be kept as whole tuples.
   */
  public static IOlapSimpleExistsFilter createSubSelect(
      @Nullable OlapEvaluationContext context, OlapTupleDimensionalityCache cache,
      IOlapTuple tuple, OlapBitSet matchingDim,
      List<OlapTuple> tupleList, boolean isMembersCrossjoin,
      boolean hasCalcMember) {

    if (tupleList.isEmpty()) {
      return OlapSimpleEmptyExistsFilter.INSTANCE;
    }

    // Only the first tuple is inspected. A list of one-member tuples is tested directly against
    // the tested tuple's first member, on the first slicer member's hierarchy, and compaction is
    // skipped.
    if (tupleList.get(0).getMemberCount() == 1) {
      IOlapSimpleExistsFilter filter = asFilter(
          tupleList,
          tuple.getMember(0),
          tupleList.get(0).getMember(0).getHierarchy()
      );

      if (filter != null) {
        return filter;
      }
    }

    OlapDistinctIterableTupleSet<OlapTuple> compactedList = buildCompactedList(
        context,
        cache,
        matchingDim,
        tupleList
    );

    if (compactedList.size() == 0) {
      return OlapSimpleEmptyExistsFilter.INSTANCE;
    }

    // The caller's flag survives only if a calculated tuple is still present after compaction. In
    // that case simplify is skipped and the tuples go to a tuple-list filter flagged true.
    hasCalcMember = hasCalcMember && hasCalcMember(compactedList);

    if (hasCalcMember) {
      return new OlapSubSelectSimpleExistFilter(
          compactedList.asList(),
          true
      );
    }

    CdPair<List<OlapSimpleBitmapExistsFilter.Duo>, Map<Integer, CdSortedList<OlapMember>>> pair = simplify(
        compactedList,
        tuple,
        matchingDim,
        isMembersCrossjoin
    );

    if (pair == null) {
      return new OlapSubSelectSimpleExistFilter(
          compactedList.asList(),
          false
      );
    }

    return asSimpleFilter(pair);
  }

  @Nullable
  private static IOlapSimpleExistsFilter asFilter(List<OlapTuple> slicerList, OlapMember testMember, OlapHierarchy slicerHierarchy) {
    // The slicer lies on another dimension, so it cannot restrict this member and every tuple
    // passes.
    if (testMember.getDimension() != slicerHierarchy.getDimension()) {
      return t -> true;
    }

    OlapHierarchy tupleMemberHierarchy = testMember.getHierarchy();

    boolean sameHierarchy = testMember.getHierarchy() == slicerList.get(0).getMember(0).getHierarchy();
    Set<OlapTuple> calcMembers = slicerList.stream().filter(OlapTuple::isCalculated).collect(Collectors.toSet());
    boolean onlyCalcMembers = calcMembers.size() == slicerList.size();

    // Small same-hierarchy lists are scanned directly. With 3 slicer tuples, each test makes at
    // most 3 isSameBranch calls; 16 or more tuples build the bitmap below instead.
    if (sameHierarchy && slicerList.size() < 16) {
      return t -> {
        OlapMember tMember = t.getMember(tupleMemberHierarchy);

        if (tMember == null) {
          return true;
        }

        if (tMember.isCalculated()) {
          return !onlyCalcMembers || calcMembers.contains(tMember);
        } else {
          for (int i = 0; i < slicerList.size(); i++) {
            OlapMember slicerMember = slicerList.get(i).getMember(slicerHierarchy);

            if (slicerMember != null && slicerMember.isSameBranch(tMember)) {
              return true;
            }
          }

          return false;
        }
      };
    }

    // Collects the union of everything the slicer admits. A non-calculated All member, or a base
    // bitmap that OlapOneBitmap reports as the one bitmap, makes the filter pass every tuple at
    // once. Calculated slicer members are left to calcMembers.
    RoaringBitmapOrTor orTor = new RoaringBitmapOrTor();

    for (OlapTuple tuple : slicerList) {
      OlapMember member = tuple.getMember(slicerHierarchy);

      if (member != null && !member.isCalculated()) {
        if (member.isAll()) {
          return t -> true;
        }

        if (sameHierarchy) {
          // On the same hierarchy, the unique hierarchy index of each family member is marked, so
          // the test below is a single bit lookup.
          member.forEachFamilyMember(familyMember -> orTor.addPoint(familyMember.getUniqueHierarchyMemberIndex()));
        } else {
          // On another hierarchy of the same dimension, the member's base bitmap is ORed in, and
          // the test intersects it with the tested member's base bitmap.
          OlapBitmap bitmap = member.getBaseMemberBitmap4Exist();

          if (bitmap != null) {
            if (OlapOneBitmap.isOneBitmap(bitmap)) {
              return t -> true;
            }

            orTor.addForOr(bitmap);
          }
        }
      }
    }

    return t -> {
      OlapMember tMember = t.getMember(tupleMemberHierarchy);

      if (tMember == null) {
        return true;
      }

      if (tMember.isCalculated()) {
        return !onlyCalcMembers || calcMembers.contains(tMember);
      }

      if (sameHierarchy) {
        return orTor.getBit(tMember.getUniqueHierarchyMemberIndex());
      }

      return orTor.intersects(tMember.getBaseMemberBitmap4Exist());
    };
  }

  /**
   * A null first element comes only from the (null, null) pair that simplify returns when it finds
   * no bitmap and no hierarchy list; it maps to the shared empty filter.
   */
  protected static IOlapSimpleExistsFilter asSimpleFilter(CdPair<List<OlapSimpleBitmapExistsFilter.Duo>, Map<Integer, CdSortedList<OlapMember>>> pair) {
    if (pair.fst == null) {
      return OlapSimpleEmptyExistsFilter.INSTANCE;
    }

    return new OlapSimpleBitmapExistsFilter(
        pair.fst,
        pair.snd
    );
  }


  private static boolean hasCalcMember(OlapDistinctIterableTupleSet<OlapTuple> compactedList) {
    for (OlapTuple tuple : compactedList) {
      if (tuple.isCalculated()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps, in their order, only the members whose dimension index is set in matchingDim, and
   * collects the results in a distinct set. For example, (A1,B1) and (A1,B2) with only A matching
   * both become (A1) and count once. The member count is taken from the first tuple alone, so the
   * list must be non-empty and every tuple must share that shape.
   */
  public static OlapDistinctIterableTupleSet<OlapTuple> buildCompactedList(
      @Nullable OlapEvaluationContext context, OlapTupleDimensionalityCache cache, OlapBitSet matchingDim,
      List<OlapTuple> tupleList) {
    OlapTuple anyTuple = tupleList.get(0);
    int count = anyTuple.countMatching(matchingDim);
    int memberCount = anyTuple.getMemberCount();
    OlapDistinctIterableTupleSet<OlapTuple> newTuples = new OlapDistinctIterableTupleSet<>();

    for (OlapTuple slicerTuple : tupleList) {
      OlapTuple setTuple;
      // Every member matches, so the tuple is reused instead of being rebuilt through the factory.
      if (memberCount == count) {
        setTuple = slicerTuple;
      } else {
        OlapMember[] newTuple = new OlapMember[count];

        int i = 0;
        for (int pos = 0; pos < memberCount; pos++) {
          OlapMember tupleMember = slicerTuple.getMember(pos);
          if (matchingDim.get(tupleMember.getDimension().getDimensionalityIndex())) {
            newTuple[i++] = tupleMember;
          }
        }

        setTuple = OlapTupleFactory.instance(context, cache, newTuple);
      }

      newTuples.add(setTuple);
    }
    return newTuples;
  }

  /**
   * Returns null when the list is not a crossjoin, because independent per-dimension bitmaps would
   * then also admit member combinations the list lacks. Otherwise it returns the bitmap duos and
   * the sorted member lists, keyed by hierarchy tuple-dimensionality index.
   */
  @Nullable
  @SuppressWarnings("MethodOnlyUsedFromInnerClass")
  protected static CdPair<List<OlapSimpleBitmapExistsFilter.Duo>, Map<Integer, CdSortedList<OlapMember>>> simplify(
      OlapDistinctIterableTupleSet<OlapTuple> tupleList,
      IOlapTuple tuple,
      OlapBitSet matchingDim,
      boolean isMembersCrossjoin
  ) {
    // Zero or one tuple is always a crossjoin, and the caller's flag skips the OlapTupleSetHelper
    // check.
    boolean isCrossjoin = isMembersCrossjoin || tupleList.size() <= 1 || OlapTupleSetHelper.isCrossjoin(tupleList);

    if (!isCrossjoin) {
      return null;
    }

    List<OlapSimpleBitmapExistsFilter.Duo> existList = new ArrayList<>();
    Map<Integer, CdSortedList<OlapMember>> sameHierarchy = new HashMap<>();

    // Builds one OR-of-ANDs bitmap per dimension set in matchingDim. For tuples (A1,B1) and
    // (A2,B2), dimension A yields bitmap(A1) OR bitmap(A2).
    for (int dimIndex = matchingDim.nextSetBit(0); dimIndex >= 0; dimIndex = matchingDim.nextSetBit(dimIndex + 1)) {
      OlapBitmapTorSimpleBuilder builder = new OlapBitmapTorSimpleBuilder();

      for (OlapTuple slicerTuple : tupleList) {
        OlapBitmapTorSimpleBuilder builder2 = new OlapBitmapTorSimpleBuilder();

        int slicerTupleSize = slicerTuple.getMemberCount();
        for (int pos = 0; pos < slicerTupleSize; pos++) {
          OlapMember tupleMember = slicerTuple.getMember(pos);

          // Members on a hierarchy the tested tuple also has become entries in a sorted,
          // duplicate-free list per hierarchy, not bitmaps. Revisiting them for each dimIndex adds
          // nothing because of addIfMissing.
          boolean matchingHierarchy = tupleMember.getTupleDimensionality().intersects(tuple.getTupleDimensionality());
          if (matchingHierarchy) {
            CdSortedList<OlapMember> list = sameHierarchy.get(tupleMember.getHierarchy().getTupleDimensionalityIndex());
            if (list == null) {
              list = new CdSortedList<>(OlapMember.INDEX_COMPARATOR);
              sameHierarchy.put(tupleMember.getHierarchy().getTupleDimensionalityIndex(), list);
            }
            list.addIfMissing(tupleMember);
          } else if (tupleMember.getDimension().getDimensionalityIndex() == dimIndex) {
            OlapBitmap bitmap = tupleMember.getBaseMemberBitmap4Exist();
            if (bitmap != null) {
              builder2.and(bitmap);
            }
          }
        }

        builder.or(builder2);
      }

      OlapBitmap actualBitmap = builder.solve(-1);

      // A null result or the one bitmap puts no restriction on this dimension, so no duo is added
      // for it.
      if (actualBitmap != null && !OlapOneBitmap.isOneBitmap(actualBitmap)) {
        existList.add(new OlapSimpleBitmapExistsFilter.Duo(
            dimIndex,
            actualBitmap
        ));
      }
    }

    if (existList.isEmpty() && sameHierarchy.isEmpty()) {
      return new CdPair<>(null, null);
    }

    return new CdPair<>(existList, sameHierarchy);
  }
}
