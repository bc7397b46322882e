/*
 * Identifies one evaluation of a calculated member by visibility, the tuple's members, optional
 * overwritten hierarchies, sub-cubes and visual totals. At construction the members are sorted by
 * hierarchy index and then by member index, so the same members given in any order produce equal
 * keys. The hash is computed once, after sorting. calcMember is stored but takes no part in equals
 * or hashCode, so two keys that differ only in calcMember are equal; GFCalcTupleCache holds a
 * single member per instance.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.context.calccache;

import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFCalcTupleCacheKey {

    private final GFEvalTupleVisibility visibility;
    private final OlapCalculatedMember calcMember;
    /**
     * The constructor sorts this list in place, which reorders the caller's list. It must be
     * mutable and must not change afterwards, or the cached hash and equals would no longer agree.
     */
    private final List<OlapMember> members;
    @Nullable
    private final OlapTupleDimensionality overwrittenHierarchies;
    @Nullable
    private final List<S_RequestSubCubeRef> subCubes;
    @Nullable
    private final S_VisualTotalsDef visualTotals;
    private final int hash;

    public GFCalcTupleCacheKey(
            GFEvalTupleVisibility visibility,
            OlapCalculatedMember calcMember,
            List<OlapMember> members,
            @Nullable OlapTupleDimensionality overwrittenHierarchies,
            @Nullable List<S_RequestSubCubeRef> subCubes,
            @Nullable S_VisualTotalsDef visualTotals
    ) {
        this.visibility = visibility;
        this.calcMember = calcMember;
        this.members = members;
        // Sorting must happen before the hash is computed because List.hashCode and List.equals
        // depend on order. Example: members with hierarchy indexes 2 and 0 become [index 0, index
        // 2].
        Collections.sort(this.members, GFCalcTupleComparator.INSTANCE);
        this.overwrittenHierarchies = overwrittenHierarchies;
        this.subCubes = subCubes;
        this.visualTotals = visualTotals;
        // Computed once here because every field it reads is final, and the members list is
        // already sorted.
        this.hash = this.hashCode_();
    }

    public OlapCalculatedMember getCalcMember() {
        return calcMember;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GFCalcTupleCacheKey that = (GFCalcTupleCacheKey) o;

        // calcMember is deliberately absent from this comparison; only the five fields also used
        // in the hash are compared.
        if (!visibility.equals(that.visibility)) return false;
        if (!members.equals(that.members)) return false;
        // The nullable fields compare null-safely: two nulls are equal, and null against non-null
        // is not.
        if (overwrittenHierarchies != null ? !overwrittenHierarchies.equals(that.overwrittenHierarchies) : that.overwrittenHierarchies != null)
            return false;
        if (subCubes != null ? !subCubes.equals(that.subCubes) : that.subCubes != null)
            return false;
        return visualTotals != null ? visualTotals.equals(that.visualTotals) : that.visualTotals == null;

    }

    /**
     * Uses the usual 31-multiplier combination over the same fields equals compares, with 0
     * standing in for a null field.
     */
    private int hashCode_() {
        int result = visibility.hashCode();
        result = 31 * result + members.hashCode();
        result = 31 * result + (overwrittenHierarchies != null ? overwrittenHierarchies.hashCode() : 0);
        result = 31 * result + (subCubes != null ? subCubes.hashCode() : 0);
        result = 31 * result + (visualTotals != null ? visualTotals.hashCode() : 0);
        return result;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Orders the members by hierarchy (tuple dimensionality index), then by member index.
     */
    static class GFCalcTupleComparator implements Comparator<OlapMember> {
        /**
         * The comparator holds no state, so one shared instance serves every key.
         */
        static final GFCalcTupleComparator INSTANCE = new GFCalcTupleComparator();

        @Override
        public int compare(OlapMember m1, OlapMember m2) {
            final int res = Integer.compare(m1.getHierarchy().getTupleDimensionalityIndex(), m2.getHierarchy().getTupleDimensionalityIndex());
            // Example: two members with hierarchy index 1 and unique member indexes 9 and 7 order
            // as 7 then 9; a member with hierarchy index 0 comes before both.
            return res != 0 ? res : Integer.compare(m1.getUniqueHierarchyMemberIndex(), m2.getUniqueHierarchyMemberIndex());
        }
    }

}
