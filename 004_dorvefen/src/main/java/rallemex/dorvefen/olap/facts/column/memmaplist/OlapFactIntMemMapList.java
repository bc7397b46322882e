/*
 * Holds a growing column of ints in memory-mapped pages, each viewed as an IntBuffer, and feeds
 * stored values to aggregators. Values are appended by add at currentBufferPos of currentBuffer,
 * with size counting rows. A row id is split into a page number (high bits, via
 * bufferItemCountBits) and an in-page offset (low bits, via bufferItemCountMask) for every read
 * and write. Each aggregation path ignores slots holding Integer.MIN_VALUE. setNew always throws.
 */
package rallemex.dorvefen.olap.facts.column.memmaplist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactIntList;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;

public class OlapFactIntMemMapList extends OlapFactBaseMemMapList<IntBuffer> implements IOlapFactIntList {
    private OlapFactIntMemMapList(OlapFactMemMapListConfiguration configuration) {
        super(configuration);
    }

    public static IOlapFactIntList create(OlapFactMemMapListConfiguration configuration) {
        return new OlapFactIntMemMapList(configuration);
    }

    @Override
    protected String getFriendlyTypeName() {
        return "int";
    }

    @Override
    public int getValueByteCount() {
        return 4;
    }

    @Override
    protected IntBuffer[] createBuffers(int count) {
        return new IntBuffer[count];
    }

    /**
     * The int view shares the mapped memory and its byte order, so puts through it write into the
     * mapping.
     */
    @Override
    protected IntBuffer createBuffer(MappedByteBuffer buffer) {
        return buffer.asIntBuffer();
    }

    /**
     * ensureCapacity comes first; the absolute put at currentBufferPos does not move the buffer's
     * own position, and size grows by one per value.
     */
    @Override
    public void add(int val) {
        ensureCapacity();
        currentBuffer.put(currentBufferPos++, val);
        size++;
    }

    /**
     * Casts each element to Integer and unboxes it; a null throws NullPointerException and another
     * type ClassCastException, leaving earlier elements appended.
     */
    @Override
    public void addVector(CdComparableArray values) {
        for (int ii = 0; ii < values.size(); ii++)
            add((Integer) values.get(ii));
    }

    /**
     * Returns a live view: value reads getQuick at call time and widens the int to double exactly.
     * Bounds are not checked; from 0 and to 3 give size 3.
     */
    @Override
    public IOlapDoubleValueIterable getVector(final int from, final int to) {
        return new IOlapDoubleValueIterable() {
            @Override
            public int size() {
                return to - from;
            }

            @Override
            public double value(int pos) {
                return OlapFactIntMemMapList.this.getQuick(from + pos);
            }
        };
    }

    /**
     * Copies rows [from, to) into a boxed array, so the result is fixed at call time.
     */
    @Override
    public Comparable getComparable(int from, int to) {
        Integer[] values = new Integer[to - from];
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = getQuick(from + ii);
        return new CdComparableArray(values);
    }

    @Override
    public void setQuick(int offset, int val) {
        buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
    }

    /**
     * If bufferItemCountBits were 10 and the mask 1023, row 3075 would map to page 3, offset 3.
     */
    @Override
    public int getQuick(int rowId) {
        return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
    }

    /**
     * Returns the first row at or after start equal to lookupValue, or -1 if start lies outside
     * [0, size) or no row matches.
     */
    @Override
    public int lookup(int lookupValue, int start) {
        if (start < 0 || start >= this.size) return -1;

		int startIdx = start >> bufferItemCountBits;
        int startBufferIdx = start & bufferItemCountMask;
        int rowId = start;
        // Only the first page starts at startBufferIdx; it is reset to 0 afterwards. rowId < size
        // stops the scan before unwritten slots in the last page, limit at each page's end.
        for (int idx = startIdx; idx < buffers.length; idx++) {
            IntBuffer buffer = buffers[idx];
            int limit = buffer.limit();
            int pageIdx = startBufferIdx;
            while (rowId < size && pageIdx < limit) {
                int value = buffer.get(pageIdx);
                if (lookupValue == value)
                    return rowId;

                rowId++;
                pageIdx++;
            }
            startBufferIdx = 0;
        }
        return -1;
    }

    /**
     * Always throws; rows change only via add or setQuick.
     */
    @Override
    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    public void setNew(int rowId, int val) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * Row ids are reduced to their low bits, so every id must belong to the given page.
     */
    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        IntBuffer values = buffers[buffer];
        for (int row = 0; row < len; row++) {
            int rowId = rowIds[row];
            int value = values.get(rowId & bufferItemCountMask);
            if (value != Integer.MIN_VALUE)
                aggregator.aggregate(value);
        }
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        int value = getQuick(rowId);
        if (value != Integer.MIN_VALUE)
            aggregator.aggregate(value);
    }

    /**
     * Reads rows startRowId + ii for each set bit ii from 0 to 30 of block, all within the page of
     * startRowId. Block 9 (bits 0 and 3) reads startRowId and startRowId + 3.
     */
    @Override
    protected void doAggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        IntBuffer page = buffers[startRowId >> bufferItemCountBits];
        int offset = startRowId & bufferItemCountMask;

        for (int ii = 0; ii < 31; ii++) {
            boolean isSet = (1 << ii & block) != 0;
            if (isSet) {
                int value = page.get(offset + ii);
                if (value != Integer.MIN_VALUE)
                    aggregator.aggregate(value);
            }
        }
    }

    /**
     * Offsets are page-relative, from startOffset inclusive to endOffset exclusive.
     */
    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNumber, int startOffset, int endOffset) {
        IntBuffer buffer = buffers[bufferNumber];
        for (int offset = startOffset; offset < endOffset; offset++) {
            int value = buffer.get(offset);
            if (value != Integer.MIN_VALUE)
                aggregator.aggregate(value);
        }
    }

    /**
     * Rewinds the last page and overwrites it from offset 0 with buffer's remaining bytes as ints,
     * starting at buffer's position; an oversized source throws BufferOverflowException. size and
     * currentBufferPos are untouched.
     */
    @Override
    protected void addValues(ByteBuffer buffer) {
        IntBuffer typedBuffer = buffers[buffers.length - 1];
        typedBuffer.rewind();
        typedBuffer.put(buffer.asIntBuffer());
    }
}
