/*
 * Stores a growing column of longs in memory-mapped pages, each viewed as a LongBuffer, and passes
 * stored values to aggregators. add appends at currentBufferPos of currentBuffer and advances
 * size. Row ids split into a page number (id >> bufferItemCountBits) and an offset within the page
 * (id & bufferItemCountMask) for reads and writes. Every aggregation path skips slots holding
 * Long.MIN_VALUE. createForBooleanNulls builds a second list from a derived configuration, and
 * setNew always throws.
 */
package rallemex.dorvefen.olap.facts.column.memmaplist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactLongList;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;

public final class OlapFactLongMemMapList extends OlapFactBaseMemMapList<LongBuffer> implements IOlapFactLongList {
    private OlapFactLongMemMapList(OlapFactMemMapListConfiguration configuration) {
        super(configuration);
    }

    public static IOlapFactLongList create(OlapFactMemMapListConfiguration configuration) {
        return new OlapFactLongMemMapList(configuration);
    }

    /**
     * Builds a fresh list from configuration.copyForBooleanNulls(), leaving this list and its
     * configuration as they are.
     */
    @Override
    public IOlapFactLongList createForBooleanNulls() {
        return new OlapFactLongMemMapList(configuration.copyForBooleanNulls());
    }

    @Override
    protected String getFriendlyTypeName() {
        return "long";
    }

    @Override
    public int getValueByteCount() {
        return 8;
    }

    @Override
    protected LongBuffer[] createBuffers(int count) {
        return new LongBuffer[count];
    }

    /**
     * The long view shares the mapped memory and its byte order, so writes reach the mapping.
     */
    @Override
    protected LongBuffer createBuffer(MappedByteBuffer buffer) {
        return buffer.asLongBuffer();
    }

    /**
     * ensureCapacity runs before the write; the absolute put at currentBufferPos leaves the
     * buffer's position alone, and size grows by one.
     */
    @Override
    public void add(long val) {
        ensureCapacity();
        currentBuffer.put(currentBufferPos++, val);
        size++;
    }

    /**
     * Each element is cast to Long and unboxed; a null throws NullPointerException and another
     * type ClassCastException, after earlier elements were appended.
     */
    @Override
    public void addVector(CdComparableArray values) {
        for (int ii = 0; ii < values.size(); ii++)
            add((Long) values.get(ii));
    }

    /**
     * Live view over rows [from, to), read through getQuick on each call. The long-to-double
     * conversion rounds values whose magnitude exceeds 2^53, so distinct large longs can yield the
     * same double.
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
                return OlapFactLongMemMapList.this.getQuick(from + pos);
            }
        };
    }

    /**
     * Copies the range into a boxed Long array, so later writes do not affect the result.
     */
    @Override
    public Comparable getComparable(int from, int to) {
        Long[] values = new Long[to - from];
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = getQuick(from + ii);
        return new CdComparableArray(values);
    }

    @Override
    public void setQuick(int offset, long val) {
        buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
    }

    /**
     * With bufferItemCountBits 10 and mask 1023, row 1025 would read page 1, offset 1.
     */
    @Override
    public long getQuick(int rowId) {
        return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
    }

    /**
     * Linear scan for the first row at or after start equal to lookupValue; -1 if start is outside
     * [0, size) or nothing matches.
     */
    @Override
    public int lookup(long lookupValue, int start) {
        if (start < 0 || start >= this.size) return -1;

		int startIdx = start >> bufferItemCountBits;
        int startBufferIdx = start & bufferItemCountMask;
        int rowId = start;
        // startBufferIdx covers only the first page and is then reset to 0. rowId < size keeps the
        // scan off unwritten slots in the last page; limit ends each page.
        for (int idx = startIdx; idx < buffers.length; idx++) {
            LongBuffer buffer = buffers[idx];
            int limit = buffer.limit();
            int pageIdx = startBufferIdx;
            while (rowId < size && pageIdx < limit) {
                long value = buffer.get(pageIdx);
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
     * Always throws; rows change only through add or setQuick.
     */
    @Override
    public void setNew(int rowId, long val) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public long[] ensureCapacity(int offset) {
        return null;
    }

    /**
     * Uses only each row id's low bits, so all ids must be in the given page.
     */
    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        LongBuffer values = buffers[buffer];
        for (int row = 0; row < len; row++) {
            int rowId = rowIds[row];
            long value = values.get(rowId & bufferItemCountMask);
            if (value != Long.MIN_VALUE)
                aggregator.aggregate(value);
        }
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        long value = getQuick(rowId);
        if (value != Long.MIN_VALUE)
            aggregator.aggregate(value);
    }


    /**
     * For each set bit ii from 0 to 30 of block, aggregates row startRowId + ii from the same
     * page. Block 3 (bits 0 and 1) reads startRowId and startRowId + 1.
     */
    @Override
    protected void doAggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        LongBuffer page = buffers[startRowId >> bufferItemCountBits];
        int offset = startRowId & bufferItemCountMask;
        for (int ii = 0; ii < 31; ii++) {
            boolean isSet = (1 << ii & block) != 0;
            if (isSet) {
                long value = page.get(offset + ii);
                if (value != Long.MIN_VALUE)
                    aggregator.aggregate(value);
            }
        }
    }

    /**
     * Offsets are in-page positions, startOffset inclusive to endOffset exclusive.
     */
    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNumber, int startOffset, int endOffset) {
        LongBuffer buffer = buffers[bufferNumber];
        for (int offset = startOffset; offset < endOffset; offset++) {
            long value = buffer.get(offset);
            if (value != Long.MIN_VALUE)
                aggregator.aggregate(value);
        }
    }

    /**
     * Rewinds the last page and overwrites it from offset 0 with buffer's remaining bytes as
     * longs, starting at buffer's position; a source larger than the page throws
     * BufferOverflowException. size and currentBufferPos are not updated.
     */
    @Override
    protected void addValues(ByteBuffer buffer) {
        LongBuffer typedBuffer = buffers[buffers.length - 1];
        typedBuffer.rewind();
        typedBuffer.put(buffer.asLongBuffer());
    }
}
