package rallemex.dorvefen.olap.facts.column.memlist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactIntList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * int facts kept in memory in pages of 2^bits values; Integer.MIN_VALUE marks a null fact and is skipped by
 * the aggregations.
 */
public class OlapFactIntPaginatedList extends OlapFactBasePaginatedList<int[], IntBuffer> implements IOlapFactIntList {

    private int[][] pages = new int[0][];
    private int size;

    public OlapFactIntPaginatedList(int bits) {
        super(bits);
    }

    @Override
    protected int getBufferItemCountBits(int bits) {
        // The page size bits are used unchanged, so bits = 12 gives 4096 ints per page.
        return bits;
    }

    @Override
    public int getBufferCount() {
        return pages.length;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public long sizeOf() {
        // Every page is counted as bufferItemCount ints of 4 bytes, even the trimmed last page.
        return CdRamUsageEstimator.shallowSizeOf(this) + (long) pages.length * bufferItemCount * 4;
    }

    @Override
    public long sizeOfFiles() {
        return 0; // no file
    }

    @Override
    public void trimToSize() {
        // the last page is cut to the values it holds
        if (pages.length > 0) {
            int last = pages.length - 1;
            // With bits = 10 and size = 2500, the last page is 2 and keeps 452 values.
            int used = size - (last << bufferItemCountBits);
            if (used < pages[last].length) {
                pages[last] = Arrays.copyOf(pages[last], used);
            }
        }
    }

    private void ensurePage(int rowId) {
        // Only the page of rowId is allocated. Pages skipped over by a setNew far past the end
        // stay null until a row in them is set.
        int pageNb = rowId >> bufferItemCountBits;
        if (pageNb >= pages.length) {
            pages = Arrays.copyOf(pages, pageNb + 1);
        }
        int[] page = pages[pageNb];
        if (page == null) {
            // A new page is zero-filled, so rows never set read 0, not the null marker.
            pages[pageNb] = new int[bufferItemCount];
        } else if (page.length < bufferItemCount) {
            // a page cut by trimToSize grows back when rows are added again
            pages[pageNb] = Arrays.copyOf(page, bufferItemCount);
        }
    }

    @Override
    public int getQuick(int rowId) {
        return pages[rowId >> bufferItemCountBits][rowId & bufferItemCountMask];
    }

    @Override
    public void setQuick(int rowId, int val) {
        pages[rowId >> bufferItemCountBits][rowId & bufferItemCountMask] = val;
    }

    @Override
    public void add(int val) {
        ensurePage(size);
        pages[size >> bufferItemCountBits][size & bufferItemCountMask] = val;
        size++;
    }

    @Override
    public synchronized void setNew(int rowId, int val) {
        ensurePage(rowId);
        pages[rowId >> bufferItemCountBits][rowId & bufferItemCountMask] = val;
        size = Math.max(size, rowId + 1);
    }

    @Override
    public int lookup(int lookupValue, int start) {
        // A negative start finds nothing. It is not clamped to 0.
        if (start < 0) {
            return -1;
        }
        for (int rowId = start; rowId < size; rowId++) {
            int value = getQuick(rowId);
            // Looking up Integer.MIN_VALUE finds the first null row.
            if (lookupValue == value) {
                return rowId;
            }
        }
        return -1;
    }

    @Override
    public void addVector(CdComparableArray values) {
        for (int ii = 0; ii < values.size(); ii++) {
            // Every element must be an Integer, otherwise the cast throws.
            add(((Integer) values.get(ii)).intValue());
        }
    }

    @Override
    public IOlapDoubleValueIterable getVector(final int from, final int to) {
        // The view reads the list live, and every int converts to double exactly. from and to are
        // not checked.
        return new IOlapDoubleValueIterable() {
            @Override
            public int size() {
                return to - from;
            }

            @Override
            public double value(int pos) {
                return getQuick(from + pos);
            }
        };
    }

    @Override
    public Comparable getComparable(int from, int to) {
        Integer[] values = new Integer[to - from];
        for (int ii = 0; ii < values.length; ii++) {
            values[ii] = getQuick(from + ii);
        }
        return new CdComparableArray(values);
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        int value = getQuick(rowId);
        // Integer.MIN_VALUE is the null marker. Other values are widened to long for the
        // aggregator.
        if (value != Integer.MIN_VALUE) {
            aggregator.aggregate((long) value);
        }
    }

    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNb, int startOffset, int endOffset) {
        // A page number past the last page adds nothing. end is clamped to the page length, so a
        // trimmed page stops at its stored values.
        if (pageNb >= pages.length) {
            return;
        }
        int[] page = pages[pageNb];
        int end = Math.min(endOffset, page.length);
        for (int offset = startOffset; offset < end; offset++) {
            int value = page[offset];
            if (value != Integer.MIN_VALUE) {
                aggregator.aggregate((long) value);
            }
        }
    }

    @Override
    protected void doAggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        // All rows in the block must fall in the page of startRowId, with offset + 30 inside it
        // for every set bit. Bit ii is row startRowId + ii, bits 0 to 30.
        int[] page = pages[startRowId >> bufferItemCountBits];
        int offset = startRowId & bufferItemCountMask;
        for (int ii = 0; ii < 31; ii++) {
            if (((1 << ii) & block) != 0) {
                int value = page[offset + ii];
                if (value != Integer.MIN_VALUE) {
                    aggregator.aggregate((long) value);
                }
            }
        }
    }

    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNb, int[] rowIds, int len) {
        int[] page = pages[bufferNb];
        for (int row = 0; row < len; row++) {
            // Only the offset bits of each rowId are used, so every rowId must belong to page
            // bufferNb.
            int value = page[rowIds[row] & bufferItemCountMask];
            if (value != Integer.MIN_VALUE) {
                aggregator.aggregate((long) value);
            }
        }
    }

    /**
     * The size, then the values page by page as raw bytes in the stream byte order.
     */
    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        out.writeInt(size);
        for (int pageNb = 0; pageNb < pages.length && !context.isCancelling(); pageNb++) {
            // Full pages write bufferItemCount values and the last page writes the rest. For
            // example, bits = 10 and size = 2500 give 1024, 1024 and 452.
            int count = Math.min(bufferItemCount, size - (pageNb << bufferItemCountBits));
            // Each int takes 4 bytes, hence count << 2.
            ByteBuffer bytes = ByteBuffer.allocate(count << 2).order(out.getByteOrder());
            bytes.asIntBuffer().put(pages[pageNb], 0, count);
            out.writeBytes(bytes, count << 2);
        }
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        int count = in.readInt();
        // The page count is rounded up, so 2500 rows with 1024 per page gives 3 pages.
        int pageCount = (count + bufferItemCount - 1) >> bufferItemCountBits;
        pages = new int[pageCount][];
        size = 0;
        for (int pageNb = 0; pageNb < pageCount && !context.isCancelling(); pageNb++) {
            int pageCountItems = Math.min(bufferItemCount, count - (pageNb << bufferItemCountBits));
            ByteBuffer bytes = ByteBuffer.allocate(pageCountItems << 2).order(in.getByteOrder());
            in.readBytes(bytes, pageCountItems << 2);
            // flip puts the position back to 0 before the ints are decoded.
            bytes.flip();
            // Pages are allocated at full length, so later adds need no regrowth.
            int[] page = new int[bufferItemCount];
            bytes.asIntBuffer().get(page, 0, pageCountItems);
            pages[pageNb] = page;
            // size counts only the pages actually read.
            size += pageCountItems;
        }
    }
}
