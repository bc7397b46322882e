/*
 * Decides whether two tuples can exist together, picking a strategy once in create from the shape
 * of a sample pair and reusing it for later pairs of that shape. Single-member pairs use an
 * attribute-to-base lookup, a same-branch test within one hierarchy, or a non-empty AND of the two
 * members' exist bitmaps. Longer tuples are concatenated into one member array whose positions are
 * grouped by dimension. Each dimension holding several positions gets a Calculator that ANDs those
 * members' bitmaps.
 */
package rallemex.dorvefen.olap.util;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class OlapExistCalculator implements IOlapExistCalculator {
    /**
     * One entry per dimension that appears more than once in the combined array; when no dimension
     * repeats it stays empty and exists returns true.
     */
    private List<Calculator> calculators;
    /**
     * Length of the combined array. Later pairs must have this total member count, with t1 as long
     * as in create, because the stored positions were fixed then.
     */
    private int membersCount;

    private OlapExistCalculator(OlapMember[] members, int membersCount) {
        init(members, membersCount);
    }

    private OlapExistCalculator(OlapMember[] members) {
        this(members, members.length);
    }

    public static IOlapExistCalculator create(OlapTuple t1, OlapTuple t2) {
        if ((t1.getMemberCount() == 1) && (t2.getMemberCount() == 1)) {
            OlapMember m1 = t1.getMember(0);
            OlapMember m2 = t2.getMember(0);
            // Either direction of the attribute-to-base relation selects AttributeBaseExists,
            // which works out itself which member is on which side.
            if (m1.getHierarchy().hasOneRelationWithBase(m2.getHierarchy())
                    || m2.getHierarchy().hasOneRelationWithBase(m1.getHierarchy())) {
                return new AttributeBaseExists(m1, m2);
            } else {
                if (m1.getHierarchy() == m2.getHierarchy()) {
                    return new IOlapExistCalculator() {
                        @Override
                        public boolean exists(OlapTuple t1, OlapTuple t2) {
                            return t1.getMember(0).isSameBranch((t2.getMember(0)));
                        }
                    };
                } else {
                    return standardNonEmpty();
                }
            }
        } else {
            OlapMember[] members = new OlapMember[t1.getMemberCount() + t2.getMemberCount()];
            t1.addMembersInArray(members, 0);
            t2.addMembersInArray(members, t1.getMemberCount());
            return new OlapExistCalculator(members);
        }
    }

    @NotNull
    private static IOlapExistCalculator standardNonEmpty() {
        return new IOlapExistCalculator() {
            @Override
            public boolean exists(OlapTuple t1, OlapTuple t2) {
                // Casts each tuple to OlapMember, so this strategy relies on the single-member
                // tuples being members themselves.
                return OlapBitmapAggregation.isNoEmpty_And(((OlapMember)t1).getBaseMemberBitmap4Exist(), ((OlapMember)t2).getBaseMemberBitmap4Exist());
            }
        };
    }

    private void init(OlapMember[] members, int membersCount) {
        this.membersCount = membersCount;
        // Maps dimensionality index to positions in the array: dimensions [3, 5, 3] give 3 -> [0,
        // 2] and 5 -> [1], so only dimension 3 gets a Calculator.
        Map<Integer, TIntArrayList> dimMap = new HashMap<>();
        for (int i = 0; i < membersCount; i++) {
            OlapMember member = members[i];
            TIntArrayList list = dimMap.get(member.getDimension().getDimensionalityIndex());
            if (list == null) {
                list = new TIntArrayList();
                dimMap.put(member.getDimension().getDimensionalityIndex(), list);
            }
            list.add(i);
        }
        boolean needsAutoExist = false;
        for (TIntArrayList memberList : dimMap.values()) {
            needsAutoExist |= memberList.size() > 1;
        }
        calculators = new ArrayList<>();
        if (needsAutoExist) {
            for(Map.Entry<Integer, TIntArrayList> entry : dimMap.entrySet()) {
                int dimensionality = entry.getKey();
                TIntArrayList posInTuple = entry.getValue();
                if (posInTuple.size() > 1) {
                    calculators.add(new Calculator(dimensionality, posInTuple));
                }
            }
        }
    }

    @Override
    public boolean exists(OlapTuple t1, OlapTuple t2) {
        OlapMember[] members = new OlapMember[membersCount];
        // t2's members start right after t1's, the same layout create used to build the position
        // lists.
        t1.addMembersInArray(members, 0);
        t2.addMembersInArray(members, t1.getMemberCount());
        int size = calculators.size();
        for (int i = 0; i < size; i++) {
            Calculator calculator = calculators.get(i);
            if (!calculator.exists(members)) {
                return false;
            }
        }
        return true;
    }

    private static class Calculator {
        final int dimensionality;
        final TIntArrayList posInTuple;

        private Calculator(int dimensionality, TIntArrayList posInTuple) {
            this.dimensionality = dimensionality;
            this.posInTuple = posInTuple;
        }

        boolean exists(OlapMember[] members) {
            IBitmapAndTor andtor = OlapBitmapAggregation.createOlapBitmapAndtor();
            int size = posInTuple.size();
            for (int i = 0; i < size; i++) {
                int pos = posInTuple.get(i);
                OlapMember member = members[pos];
                // A member from another dimension at a stored position means the pair does not
                // match the layout the calculator was built from, and this is reported as a
                // programming error.
                if (member.getDimension().getDimensionalityIndex() != dimensionality) {
                    throw new CdShouldNotBeHereProgrammingException();
                }
                OlapBitmap bitmap = member.getBaseMemberBitmap4Exist();
                // A member without an exist bitmap adds no constraint to the intersection.
                if (bitmap != null) {
                    andtor.addForAnd(bitmap);
                }
            }
            return andtor.isNoEmpty();
        }
    }

    private static class AttributeBaseExists implements IOlapExistCalculator {
        boolean isFirstBase;
        IOlapExistCalculator standard;

        public AttributeBaseExists(OlapMember m1, OlapMember m2) {
            standard = standardNonEmpty();
            // Fixed from the construction pair, so later pairs must keep the two hierarchies in
            // the same order across t1 and t2.
            isFirstBase = m1.getHierarchy().hasOneRelationWithBase(m2.getHierarchy());
        }

        @Override
        public boolean exists(OlapTuple t1, OlapTuple t2) {
            OlapMember m1 = isFirstBase ? t1.getMember(0) : t2.getMember(0);
            OlapMember m2 = isFirstBase ? t2.getMember(0) : t1.getMember(0);
            // With no attribute member of m1 in m2's hierarchy, the check falls back to the plain
            // bitmap intersection; otherwise the pair exists when that attribute member equals m2
            // or isDescendant(m2) holds.
            OlapMember m1Attr = m1.getAttributeMember(m2.getHierarchy());
            if (m1Attr == null) {
                return standard.exists(t1, t2);
            }
            return OlapMember.equal(m1Attr, m2) || m1Attr.isDescendant(m2);
        }
    }
}
