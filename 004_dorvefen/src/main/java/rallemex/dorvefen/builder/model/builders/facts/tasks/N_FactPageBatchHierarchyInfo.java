package rallemex.dorvefen.builder.model.builders.facts.tasks;

import rallemex.dorvefen.cluster.node.context.N_FastCrossjoinReverseIndexContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;

import java.util.BitSet;

import org.jetbrains.annotations.Nullable;

/**
 * Per-hierarchy data for one batch: the levels touched and, for each unique member index, the
 * bitset of batch rows that use it.
 */
public class N_FactPageBatchHierarchyInfo {
    /**
     * Sentinel compared by identity: once memberDataHandlerIdx is this array, the per-row lookup
     * is abandoned for the rest of the batch.
     */
    private static final int[] MARKER = new int[0];

    final int hierarchyIdx;
    final int batchRowCount;
    final BitSet levels;
    final TIntObjectHashMap<OlapBitSet> members;
    //if member is from last level, then memberIdx is stored at array represent memberDataHandlerIdx by fact rowIdx
    @Nullable int[] memberDataHandlerIdx;

    public N_FactPageBatchHierarchyInfo(int hierarchyIdx, int batchRowCount) {
        this.hierarchyIdx = hierarchyIdx;
        this.batchRowCount = batchRowCount;
        this.levels = new BitSet();
        this.members = new TIntObjectHashMap<>();
    }

    /**
     * True once a row received two last-level base members.
     */
    public boolean isInvalidForMemberIdxByRow() {
        return memberDataHandlerIdx == MARKER;
    }

    public int getHierarchyIdx() {
        return hierarchyIdx;
    }

    public BitSet getLevels() {
        return levels;
    }

    public void addLevel(int levelIdx) {
        levels.set(levelIdx);
    }

    // member is unique in ___hierarchy___ (!!!!)
    public void addRow(OlapMember member, int batchRowIdx) {
        int memberIdx = member.getUniqueHierarchyMemberIndex();
        OlapBitSet memberBitSet = members.get(memberIdx);
        if (memberBitSet == null) {
            members.put(memberIdx, memberBitSet = new OlapBitSet(batchRowCount));
        }
        // Only last-level members of a base hierarchy are recorded per row; after the sentinel is
        // set, no further rows are recorded.
        if (memberDataHandlerIdx != MARKER && member.getLevel().isLast() && member.getHierarchy().isBase()) {
            if (memberDataHandlerIdx == null) {
                memberDataHandlerIdx = new int[batchRowCount];
            }
            // A non-zero slot means this row already holds a member, so one index per row can no
            // longer describe it.
            if (memberDataHandlerIdx[batchRowIdx] /* existing index */ != 0) {
                memberDataHandlerIdx = MARKER; //invalid at all
            } else {
                //now this is ok to use default 0 value as index
                memberDataHandlerIdx[batchRowIdx] = N_FastCrossjoinReverseIndexContext.getIndexForMember(member) + 1; //(!) +1 (reserve 0 for null)
            }
        }
        // The bitset is sized to batchRowCount, so batchRowIdx must be below it.
        memberBitSet.set(batchRowIdx);
    }

    public void forEachEntry(TIntObjectProcedure<OlapBitSet> procedure) {
        members.forEachEntry(procedure);
    }

    /**
     * Removes the row from every member's bitset but leaves memberDataHandlerIdx untouched.
     */
    public void clearRow(int rowIndex) {
        members.forEachEntry((memberIdx, bits) -> { //source member rows by global member index (from hierarchy!)
            bits.clear(rowIndex); //clear row index - to avoid collision/accumulation with other members from same hierarchy
            return true;
        });
    }
}
