package rallemex.dorvefen.olap.facts.column.memlist;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactComparableList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.jetbrains.annotations.Nullable;

/**
 * Nullable comparable facts kept in memory as objects, in pages of 2^bits values; a null entry is
 * a null fact and is skipped by the aggregations.
 */
public class OlapFactComparablePaginatedList<T extends Comparable> extends OlapFactPaginatedList implements IOlapFactComparableList<T> {

    /**
     * Rough memory of one stored value (reference plus object).
     */
    private static final long VALUE_SIZE_OF = 32;

    private final int bufferItemCountBits;
    private final int bufferItemCount;
    private final int bufferItemCountMask;

    private Object[][] pages = new Object[0][];
    private int size;

    /**
     * bits fixes the page size as a power of two. For example, bits = 10 gives 1024 values per
     * page and mask 1023, so row 2500 is page 2, offset 452.
     */
    public OlapFactComparablePaginatedList(int bits) {
        this.bufferItemCountBits = bits;
        this.bufferItemCount = 1 << bits;
        this.bufferItemCountMask = bufferItemCount - 1;
    }

    @Override
    public void cleanupResources(OlapFileCleaner cleaner) {
        // nothing to release
    }

    @Override
    public int getBufferItemCount() {
        return bufferItemCount;
    }

    @Override
    public int getBufferCount() {
        return pages.length;
    }

    @Override
    public void trimToSize() {
        if (pages.length > 0) {
            int last = pages.length - 1;
            // This is the number of rows held by the last page. With bits = 10 and size = 2500,
            // last = 2 and used = 452.
            int used = size - (last << bufferItemCountBits);
            if (used < pages[last].length) {
                pages[last] = Arrays.copyOf(pages[last], used);
            }
        }
    }

    @Override
    public long sizeOf() {
        // Each page is counted as full-size reference slots of 8 bytes, even after trimToSize.
        // VALUE_SIZE_OF is added for every row, null rows included.
        return CdRamUsageEstimator.shallowSizeOf(this) + (long) pages.length * bufferItemCount * 8 + size * VALUE_SIZE_OF;
    }

    @Override
    public long sizeOfFiles() {
        return 0; // no file
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public T getQuick(int rowId) {
        // rowId is not checked against size, so callers keep it below size.
        return (T) pages[rowId >> bufferItemCountBits][rowId & bufferItemCountMask];
    }

    @Override
    public void setQuick(int rowId, @Nullable T value) {
        pages[rowId >> bufferItemCountBits][rowId & bufferItemCountMask] = value;
    }

    @Override
    public void add(@Nullable T value) {
        int pageNb = size >> bufferItemCountBits;
        if (pageNb >= pages.length) {
            // The page table grows by one slot at a time.
            pages = Arrays.copyOf(pages, pageNb + 1);
        }
        Object[] page = pages[pageNb];
        if (page == null) {
            pages[pageNb] = page = new Object[bufferItemCount];
        } else if (page.length < bufferItemCount) {
            pages[pageNb] = page = Arrays.copyOf(page, bufferItemCount);
        }
        page[size & bufferItemCountMask] = value;
        size++;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int lookup(Comparable lookupValue, int start) {
        // A negative start is read as 0. Null rows never match, and the lookup value's own
        // compareTo is called, so it must accept the stored type.
        for (int rowId = Math.max(start, 0); rowId < size; rowId++) {
            Object value = pages[rowId >> bufferItemCountBits][rowId & bufferItemCountMask];
            if (value != null && lookupValue.compareTo(value) == 0) {
                return rowId;
            }
        }
        return -1;
    }

    /**
     * Dates are given as their UTC milliseconds to the aggregators asking for them (distinct count
     * of dates).
     */
    private static void aggregate(OlapScalarEntityFactColumn.Aggregator aggregator, @Nullable Object value) {
        if (value == null) {
            return;
        }
        // Date values are turned into longs only when the aggregator asks for it. For example,
        // LocalDate 1970-01-02 becomes 86400000, which is UTC midnight.
        if (aggregator.useLongInDates()) {
            if (value instanceof LocalDate) {
                aggregator.aggregate(((LocalDate) value).toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());
                return;
            }
            if (value instanceof LocalDateTime) {
                aggregator.aggregate(((LocalDateTime) value).toDateTime(DateTimeZone.UTC).getMillis());
                return;
            }
        }
        // All other values, and dates when longs are not asked for, go in as comparables.
        aggregator.aggregateComparable((Comparable) value);
    }

    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        // endRowId is clamped to size, while startRowId is used as given.
        int end = Math.min(endRowId, size);
        for (int rowId = startRowId; rowId < end; rowId++) {
            aggregate(aggregator, pages[rowId >> bufferItemCountBits][rowId & bufferItemCountMask]);
        }
    }

    @Override
    public void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        // Bit ii of block stands for row startRowId + ii. Only bits 0 to 30 are read.
        for (int ii = 0; ii < 31; ii++) {
            if (((1 << ii) & block) != 0) {
                aggregatePoint(aggregator, startRowId + ii);
            }
        }
    }

    @Override
    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        aggregate(aggregator, pages[rowId >> bufferItemCountBits][rowId & bufferItemCountMask]);
    }

    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        for (int row = 0; row < len; row++) {
            aggregatePoint(aggregator, rowIds[row]);
        }
    }

    /**
     * The size, then each value as its serializer type and data.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        out.writeInt(size);
        DataOutputStream dOut = new DataOutputStream(out);
        for (int rowId = 0; rowId < size; rowId++) {
            // Cancellation is checked every 65536 rows, starting at row 0.
            if ((rowId & 0xFFFF) == 0 && context.isCancelling()) {
                break;
            }
            Comparable value = getQuick(rowId);
            // The serializer is picked from the value itself, null included. restore reads a type
            // byte before each value, so write must put one first.
            OlapBuilderOfflineSerializer.getSerializerForNativeValue(value).write(dOut, value);
        }
        dOut.flush();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        int count = in.readInt();
        // Old content is dropped before reading. Values go through add, so every page comes back
        // at full length.
        pages = new Object[0][];
        size = 0;
        DataInputStream dIn = new DataInputStream(in);
        for (int rowId = 0; rowId < count; rowId++) {
            if ((rowId & 0xFFFF) == 0 && context.isCancelling()) {
                break;
            }
            byte type = dIn.readByte();
            add((T) OlapBuilderOfflineSerializer.getSerializerForType(type).read(dIn));
        }
    }
}
