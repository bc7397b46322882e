/*
 * Checks whether members drawn from one or two tuples can coexist by grouping them per dimension
 * and intersecting bitmaps within each dimension that holds several distinct members. Dimensions
 * with one member pass, All members never restrict, and members sharing a hierarchy must first lie
 * on one branch. The public entry points differ in which members they collect and which bitmap
 * they intersect: the exist bitmap by default, the full bitmap in forExistsFunction when both
 * tuples have the same dimensionality. autoExists uses the same test to pick the one member of
 * another hierarchy that fits a tuple.
 */
package rallemex.dorvefen.olap.util;

import rallemex.common.collection.CdCollections;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapExistHelper {
    /**
     * Returns the only non-All member of secondaryHierarchy that coexists with tupleForExist, or
     * null when an input is null, no member fits or several do. The base member only picks the
     * level: the secondary level with the same name, else the last level.
     */
    @Nullable
    public static OlapMember autoExists(OlapNameContext nameContext, @Nullable OlapMember baseHierarchyMember,
            OlapHierarchy secondaryHierarchy, @Nullable OlapTuple tupleForExist) {
        if ((baseHierarchyMember == null) || (tupleForExist == null)) {
            return null;
        }
        OlapMember matchingMember = null;
        OlapLevel level = secondaryHierarchy.unfilteredLookupLevelByName(nameContext, ONames.name4Log(baseHierarchyMember.getLevel()));
        OlapIterator<OlapMember> secondaryHierarchyIterator;
        if (level != null) {
            secondaryHierarchyIterator = level.getMembers(null).getIterator(false);
        } else {
            secondaryHierarchyIterator = secondaryHierarchy.getLastLevel().getMembers(null).getIterator(false);
        }
        if (secondaryHierarchyIterator == null) {
            return null;
        }
        secondaryHierarchyIterator.reset();
        OlapMember member;
        while ((member = secondaryHierarchyIterator.next()) != null) {
            if (!member.isAll()) {
                if (existsSameDim(tupleForExist, member)) {
                    // A second match makes the answer ambiguous, so the scan stops at once with
                    // null.
                    if (matchingMember != null) {
                        return null;
                    }
                    matchingMember = member;
                }
            }
        }
        return matchingMember;
    }

    /**
     * Puts the candidate first, then the tuple's members, and tests them against the exist
     * bitmaps.
     */
    private static boolean existsSameDim(OlapTuple tuple, OlapMember member) {
        List<OlapMember> members = new ArrayList<>();
        members.add(member);
        for (int i = 0; i < tuple.getMemberCount(); i++) {
            members.add(tuple.getMember(i));
        }
        return existsSameDim(members, false);
    }

    /**
     * Empty input fails and a single member passes without any bitmap. For [All, A, B] with A and
     * B in different hierarchies, two members are relevant so A's and B's bitmaps are ANDed; [All,
     * A] has one relevant member and passes at once.
     */
    public static boolean existsSameDim(List<OlapMember> members, boolean acceptSameHierarchy) {
        if (members.isEmpty()) {
            return false;
        }
        if (members.size() == 1) {
            return true;
        }
        int relevantMemberCount = 0;
        BitSet hierarchyBitSet = new BitSet();
        boolean sameHierarchy = false;
        for (int ii = 0; ii < members.size(); ii++) {
            OlapMember member = members.get(ii);
            // Once a repeated hierarchy index is seen the flag stays set, and the rest of the loop
            // only counts relevant members.
            if (!sameHierarchy) {
                int hierIndex = member.getHierarchy().getTupleDimensionalityIndex();
                if (hierarchyBitSet.get(hierIndex)) {
                    sameHierarchy = true;
                }
                hierarchyBitSet.set(hierIndex);
            }
            if (isExistsSameDimRelevant(member)) {
                relevantMemberCount++;
            }
        }
        if (relevantMemberCount <= 1) {
            return true;
        }
        // Members sharing a hierarchy must all be pairwise on the same branch; otherwise the
        // result is false before any intersection runs.
        if (sameHierarchy && !existsSameHierarchy(members)) {
            return false;
        }
        IBitmapAndTor andtor = OlapBitmapAggregation.createOlapBitmapAndtor();
        for (int ii = 0; ii < members.size(); ii++) {
            OlapMember member = members.get(ii);
            if (isExistsSameDimRelevant(member)) {
                OlapBitmap bitmap = (acceptSameHierarchy ? member.getFullMemberBitmap() : member.getBaseMemberBitmap4Exist());
                andtor.addForAnd(bitmap);
            }
        }
        return andtor.isNoEmpty();
    }

    private static boolean existsSameHierarchy(List<OlapMember> members) {
        // Groups by hierarchy so that only hierarchies holding two or more members get the branch
        // check; All members are grouped as well.
        Map<OlapHierarchy, List<OlapMember>> membersByHierarchy = new HashMap<>();
        for (OlapMember member : members) {
            List<OlapMember> list = membersByHierarchy.get(member.getHierarchy());
            if (list == null) {
                list = new ArrayList<>();
                membersByHierarchy.put(member.getHierarchy(), list);
            }
            list.add(member);
        }
        for (List<OlapMember> memberPerHierarchy : membersByHierarchy.values()) {
            if (memberPerHierarchy.size() > 1) {
                if (sameHierarchyNotExists(memberPerHierarchy)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true as soon as any pair is not on the same branch, comparing every pair once, so
     * cost grows with the square of the list size.
     */
    private static boolean sameHierarchyNotExists(List<OlapMember> hierarchyMembers) {
        int size = hierarchyMembers.size();
        for (int i = 0; i < size; i++) {
            OlapMember member = hierarchyMembers.get(i);
            for (int j = i + 1; j < size; j++) {
                OlapMember member2 = hierarchyMembers.get(j);
                if (!member.isSameBranch(member2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All members do not narrow the result, so they are left out of both the relevant count and
     * the intersection.
     */
    private static boolean isExistsSameDimRelevant(OlapMember member) {
        return !member.isAll();
    }

    /**
     * Uses the base bitmaps rather than the exist bitmaps, and returns true without intersecting
     * when OlapOneBitmap.isOneBitmap accepts either one.
     */
    public static boolean __existsSameDimForTest(OlapMember member1, OlapMember member2) {
        OlapBitmap bitmap1 = member1.getBaseMemberBitmap();
        OlapBitmap bitmap2 = member2.getBaseMemberBitmap();
        if (OlapOneBitmap.isOneBitmap(bitmap1) || OlapOneBitmap.isOneBitmap(bitmap2)) {
            return true;
        }
        IBitmapAndTor andtor = OlapBitmapAggregation.createOlapBitmapAndtor();
        andtor.addForAnd(bitmap1);
        andtor.addForAnd(bitmap2);
        return andtor.isNoEmpty();
    }

    /**
     * Unlike the other entry points, keeps members flagged existAllways and records, per tuple,
     * the dimensions holding calculated members. A dimension with a calculated member in
     * filterTuple passes only when CdCollections.allEquals accepts its collected members and is
     * then removed; dimensions with calculated members in tuple are removed unchecked; the rest go
     * through the per-dimension test.
     */
    public static boolean existsForSubSelect(IOlapTuple tuple, IOlapTuple filterTuple) {
        Map<OlapDimension, List<OlapMember>> membersByDimension = new HashMap<>();
        Set<OlapDimension> filterCalcMembers = new HashSet<>();
        Set<OlapDimension> calcMembers = new HashSet<>();
        setupMembersByDimension(membersByDimension, tuple, calcMembers);
        setupMembersByDimension(membersByDimension, filterTuple, filterCalcMembers);
        for (OlapDimension calcMemberDimension : filterCalcMembers) {
            List<OlapMember> members = membersByDimension.remove(calcMemberDimension);
            if (!CdCollections.allEquals(members)) {
                return false; // cannot analyze a subselect with calculated member exists
            }
        }
        for (OlapDimension olapDimension : calcMembers) {
            membersByDimension.remove(olapDimension);
        }
        return exists(membersByDimension, false);
    }

    public static boolean exists(IOlapTuple tuple1, IOlapTuple tuple2) {
        Map<OlapDimension, List<OlapMember>> membersByDimension = new HashMap<>();
        setupMembersByDimension(membersByDimension, tuple1, null);
        setupMembersByDimension(membersByDimension, tuple2, null);
        return exists(membersByDimension, false);
    }

    public static boolean exists(IOlapTuple tuple) {
        Map<OlapDimension, List<OlapMember>> membersByDimension = new HashMap<>();
        setupMembersByDimension(membersByDimension, tuple, null);
        return exists(membersByDimension, false);
    }

    /**
     * Adds to a map shared across calls, so both tuples' members land in the same per-dimension
     * lists, with equal members stored once. With calcDimensions null, existAllways and calculated
     * members are skipped; with a set, every member is kept and calculated members' dimensions are
     * added to it.
     */
    private static void setupMembersByDimension(Map<OlapDimension, List<OlapMember>> membersByDimension, IOlapTuple tuple,
            @Nullable Set<OlapDimension> calcDimensions) {
        int count = tuple.getMemberCount();
        for (int idx = 0; idx < count; idx++) {
            OlapMember member = tuple.getMember(idx);
            OlapDimension memberDimension = member.getDimension();
            if (calcDimensions != null || !member.existAllways()) {
                if (member.isCalculated()) {
                    if (calcDimensions == null) {
                        continue;
                    }
                    calcDimensions.add(memberDimension);
                }
                List<OlapMember> xmembers = membersByDimension.get(memberDimension);
                if (xmembers == null) {
                    xmembers = new ArrayList<>();
                    membersByDimension.put(memberDimension, xmembers);
                }
                if (!xmembers.contains(member)) {
                    xmembers.add(member);
                }
            }
        }
    }

    /**
     * Only dimensions with two or more members are tested, so an empty map, or one where every
     * list has one member, returns true.
     */
    private static boolean exists(Map<OlapDimension, List<OlapMember>> membersByDimension, boolean acceptSameHierarchy) {
        for (OlapDimension dimension : membersByDimension.keySet()) {
            List<OlapMember> xmembers = membersByDimension.get(dimension);
            if (xmembers.size() > 1) {
                if (!existsSameDim(xmembers, acceptSameHierarchy)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean forExistsFunction(OlapTuple tuple, OlapTuple tuple2) {
        // Tuples of the same dimensionality are compared through full member bitmaps instead of
        // exist bitmaps.
        boolean sameDim = OlapTupleDimensionality.same(tuple, tuple2);
        Map<OlapDimension, List<OlapMember>> membersByDimension = new HashMap<>();
        setupMembersByDimension(membersByDimension, tuple, null);
        setupMembersByDimension(membersByDimension, tuple2, null);
        return exists(membersByDimension, sameDim);
    }
}
