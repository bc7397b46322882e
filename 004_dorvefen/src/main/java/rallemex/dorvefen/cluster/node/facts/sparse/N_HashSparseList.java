/*
 * Stores a sparse list of int[] bitmaps in an int-keyed hash map, one entry per occupied index.
 * Writes go through doSet, and once the map reaches N_HashSparseListOptimizer.MAX_ITEM_COUNT
 * (1088) entries, the contents are copied into a paginated list and handed back inside an
 * N_SparseListMutatedException so the caller can switch representations. updateMaxSize returns a
 * new list over the same map object. save writes the max size, the entry count, then per entry its
 * index, its length (-1 for null) and its words; restore reads that layout back.
 */
package rallemex.dorvefen.cluster.node.facts.sparse;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.exception.OlapTunneledExceptionR;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.jetbrains.annotations.Nullable;

public class N_HashSparseList extends N_SparseList {

    /**
     * Cached for all instances after the first sizeOf call; -1 means not yet measured.
     */
    private static long SHALLOW_SIZE_OF = -1L;
    private final N_IntObjectHashMap<int[]> bitmaps;

    public N_HashSparseList(int sizeMax) {
        this(new N_IntObjectHashMap<>(), sizeMax);
    }

    private N_HashSparseList(N_IntObjectHashMap<int[]> bitmaps, int sizeMax) {
        super(sizeMax);
        this.bitmaps = bitmaps;
    }

    @Override
    public N_SparseListBackupType getBackupType() {
        return N_SparseListBackupType.HASH;
    }

    @Override
    public String getOptimizeInfo() {
        return "hash/" + getSizeMax() + "/" + getSize();
    }

    @Override
    public N_SparseList updateMaxSize(int sizeMax) {
        // The maximum size may only grow; an equal or smaller value throws.
        if (sizeMax <= getSizeMax()) {
            throw new RuntimeException("internal error: unexpected sizeMax [" + sizeMax + "] [" + getSizeMax() + "]");
        }
        // The new list shares this map, so writes through either instance are visible in both.
        return new N_HashSparseList(bitmaps, sizeMax);
    }

    @Override
    public int getSize() {
        return bitmaps.size();
    }

    @Override
    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        // Passing true adds the deep size of every stored bitmap.
        size += bitmaps.sizeOf(true);
        return size;
    }

    @Override
    @Nullable
    protected int[] doGet(int index) {
        return bitmaps.get(index);
    }

    @Override
    protected void doSet(int index, int[] value) throws N_SparseListMutatedException {
        // The value is stored before the size check, so the entry that crosses the limit is
        // present in both this map and the copy.
        bitmaps.put(index, value);
        // Overwriting an existing index leaves the size unchanged; only a new index can take the
        // count from 1087 to 1088 and trigger the switch.
        if (bitmaps.size() >= N_HashSparseListOptimizer.MAX_ITEM_COUNT) {
            N_SparseList other = new N_PaginatedSparseList(getSizeMax(), 10);
            // A no-op cancelling context keeps the copy from stopping early, so the replacement
            // receives every entry.
            other = copyTo(N_CancellingContext.NOOP, other);
            throw new N_SparseListMutatedException(this, other);
        }
    }

    @Override
    public N_SparseList copyTo(N_CancellingContext context, N_SparseList other) {
        // One-element holder lets the lambda swap in a replacement list if the target itself
        // mutates during the copy.
        N_SparseList[] o = new N_SparseList[]{other};
        bitmaps.forEachEntry((index, bitmap) -> {
            // Returning false stops the iteration, so a cancelled copy holds only the entries
            // visited so far.
            if (context.isCancelling()) {
                return false;
            }
            // Null bitmaps are skipped and not copied.
            if (bitmap != null) {
                try {
                    o[0].set(index, bitmap);
                } catch (N_SparseListMutatedException ex) {
                    // Later entries go to the replacement list carried by the exception, which is
                    // what this method finally returns.
                    o[0] = ex.getTo();
                }
            }
            return true;
        });
        return o[0];
    }

    @Override
    public void compact(N_CancellingContext context, boolean withBitmaps) {
        //there is nothing to compact here
    }

    @Override
    public N_SparseList optimize(N_CancellingContext context, String facts, String partition) {
        return this;
    }

    @Override
    public boolean equalsForTesting(N_SparseList other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        N_HashSparseList that = (N_HashSparseList) other;
        if (getSizeMax() != that.getSizeMax()) {
            return false;
        }
        if (bitmaps.size() != that.bitmaps.size()) {
            return false;
        }
        // A mutable holder is needed because the lambda cannot assign a local variable.
        MutableBoolean isEquals = new MutableBoolean(true);
        bitmaps.forEachKey(key -> {
            int[] thisV = bitmaps.get(key);
            int[] thatV = that.bitmaps.get(key);
            // Arrays.equals treats two nulls as equal, so a key missing from the other map matches
            // only a null value here.
            if (!Arrays.equals(thisV, thatV)) {
                isEquals.setValue(false);
                return false;
            }
            return true;
        });
        return isEquals.isTrue();
    }

    //"[ len ] [ len ]([ idx ] [ count ] [ idxValues ])"
    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        out.writeInt(getSizeMax());
        out.writeInt(bitmaps.size());
        bitmaps.forEachEntry((index, bitmap) -> {
            // On cancellation the loop stops, so fewer entries may follow than the count already
            // written.
            if (context.isCancelling()) {
                return false;
            }
            try {
                out.writeInt(index);
                out.writeInt(bitmap == null ? -1 : bitmap.length);
                if (bitmap != null) {
                    out.writeInts(bitmap);
                }
                return true;
            } catch (IOException ex) {
                // The lambda cannot throw a checked IOException, so it is wrapped in an unchecked
                // one.
                throw new OlapTunneledExceptionR(ex);
            }
        });
    }

    public static N_HashSparseList restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        N_IntObjectHashMap<int[]> bitmaps = new N_IntObjectHashMap<>();
        int sizeMax = in.readInt();
        int size = in.readInt();
        // Cancellation stops reading, and the list is built from the entries read so far.
        for (int ii = 0; ii < size && !context.isCancelling(); ii++) {
            int index = in.readInt();
            int wordCount = in.readInt();
            // A length of -1 marks a null bitmap; no entry is stored for it, so null entries are
            // dropped on restore.
            if (wordCount > -1) {
                int[] words = new int[wordCount];
                in.readInts(words);
                bitmaps.put(index, words);
            }
        }
        return new N_HashSparseList(bitmaps, sizeMax);
    }
}
