package rallemex.dorvefen.olap.facts.column.memlist.bool;

import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactLongList;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Nullable booleans packed as bits in two long lists: row r is bit (r % 64) of word (r / 64), in
 * the values list for its value and in the nulls list for its null flag.
 */
public class OlapFactBooleanPaginatedListHelper {

    private final IOlapFactLongList values;
    private final IOlapFactLongList nulls;
    private int size;

    public OlapFactBooleanPaginatedListHelper(IOlapFactLongList values, IOlapFactLongList nulls) {
        this.values = values;
        this.nulls = nulls;
    }

    /**
     * Number of words holding the bit of the row, e.g. 1 for rows 0..63.
     */
    public static int sizeForLong(int rowId) {
        return (rowId >> 6) + 1;
    }

    public static boolean get(IOlapFactLongList words, int rowId) {
        int word = rowId >> 6;
        // Words past the end of the list read as false, so get needs no capacity check.
        return word < words.size() && (words.getQuick(word) & (1L << (rowId & 63))) != 0;
    }

    public static void set(IOlapFactLongList words, int rowId, @Nullable Boolean val) {
        int word = rowId >> 6;
        long mask = 1L << (rowId & 63);
        // The word must already exist; setNew reaches this only after ensureCapacity.
        long value = words.getQuick(word);
        // A null value clears the bit, like false.
        words.setQuick(word, val != null && val ? value | mask : value & ~mask);
    }

    /**
     * Appends the bit of row size: a new word is started every 64 rows.
     */
    public static void add(IOlapFactLongList words, boolean val, int size) {
        // At a multiple of 64 the row starts a new word, e.g. size 64 appends word 1. Other rows
        // go into the last word, which already exists.
        if ((size & 63) == 0) {
            words.add(val ? 1L : 0L);
        } else {
            set(words, size, val);
        }
    }

    public IOlapFactLongList getFactsBuffers() {
        return values;
    }

    public void cleanupResources(OlapFileCleaner cleaner) {
        values.cleanupResources(cleaner);
        nulls.cleanupResources(cleaner);
    }

    public long sizeOf() {
        return values.sizeOf() + nulls.sizeOf();
    }

    public long sizeOfFiles() {
        return values.sizeOfFiles() + nulls.sizeOfFiles();
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean getQuick(int rowId) {
        return get(values, rowId);
    }

    public boolean isNull(int rowId) {
        return get(nulls, rowId);
    }

    public void add(boolean val) {
        add(values, val, size);
        // Both lists advance together, so they always hold the same number of words.
        add(nulls, false, size);
        size++;
    }

    public void addNull() {
        add(values, false, size);
        add(nulls, true, size);
        size++;
    }

    public void setQuick(int rowId, boolean val) {
        set(values, rowId, val);
        set(nulls, rowId, false);
    }

    public void setQuickNull(int rowId) {
        set(values, rowId, false);
        set(nulls, rowId, true);
    }

    private void ensureCapacity(int rowId) {
        int words = sizeForLong(rowId);
        values.ensureCapacity(words);
        nulls.ensureCapacity(words);
        // Skipped rows read as false and not null, because padding words are 0.
        size = Math.max(size, rowId + 1);
    }

    public synchronized void setNewNull(int rowId) {
        ensureCapacity(rowId);
        setQuickNull(rowId);
    }

    public synchronized void setNew(int rowId, @Nullable Boolean fact) {
        ensureCapacity(rowId);
        if (fact == null) {
            setQuickNull(rowId);
        } else {
            setQuick(rowId, fact);
        }
    }

    public void trimToSize() {
        values.trimToSize();
        nulls.trimToSize();
    }

    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        // Null rows are skipped; the value bit of a null row is always false.
        if (!isNull(rowId)) {
            aggregator.aggregate(OlapBooleanEntity.value(getQuick(rowId)));
        }
    }

    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        for (int row = 0; row < len; row++) {
            aggregatePoint(aggregator, rowIds[row]);
        }
    }

    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        // The end is clamped to size; the start is not checked.
        int end = Math.min(endRowId, size);
        for (int rowId = startRowId; rowId < end; rowId++) {
            aggregatePoint(aggregator, rowId);
        }
    }

    public void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        // Bit ii of block selects row startRowId + ii, for up to 31 rows.
        for (int ii = 0; ii < 31; ii++) {
            if (((1 << ii) & block) != 0) {
                aggregatePoint(aggregator, startRowId + ii);
            }
        }
    }

    public int lookup(Boolean lookupValue, int start) {
        // Unboxing throws NullPointerException for a null lookupValue; null rows never match.
        boolean value = lookupValue;
        // A negative start is clamped to row 0.
        for (int rowId = Math.max(start, 0); rowId < size; rowId++) {
            if (!isNull(rowId) && getQuick(rowId) == value) {
                return rowId;
            }
        }
        return -1;
    }

    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        out.writeInt(size);
        values.save(context, out);
        nulls.save(context, out);
    }

    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // Must read in the order save writes: size, values, nulls.
        size = in.readInt();
        values.restore(context, in);
        nulls.restore(context, in);
    }
}
