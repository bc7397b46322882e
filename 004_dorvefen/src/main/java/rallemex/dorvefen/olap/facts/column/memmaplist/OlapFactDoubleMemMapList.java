/*
 * Stores a growing column of doubles in a chain of memory-mapped pages, each seen as a
 * DoubleBuffer, and feeds stored values to aggregators. Appends go through add, which writes at
 * currentBufferPos of currentBuffer and then bumps size. Random access splits a row id into a page
 * index (the high bits, shifted by bufferItemCountBits) and an offset within that page (the low
 * bits, via bufferItemCountMask). Every aggregation method reads the pages directly and skips
 * slots holding negative infinity. Existing rows are overwritten with setQuick, while setNew
 * always throws.
 */
package rallemex.dorvefen.olap.facts.column.memmaplist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactDoubleList;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.MappedByteBuffer;

public final class OlapFactDoubleMemMapList extends OlapFactBaseMemMapList<DoubleBuffer> implements IOlapFactDoubleList {
    private OlapFactDoubleMemMapList(OlapFactMemMapListConfiguration configuration) {
        super(configuration);
    }

    public static IOlapFactDoubleList create(OlapFactMemMapListConfiguration configuration) {
        return new OlapFactDoubleMemMapList(configuration);
    }

    @Override
    protected String getFriendlyTypeName() {
        return "double";
    }

    @Override
    public int getValueByteCount() {
        return 8;
    }

    @Override
    protected DoubleBuffer[] createBuffers(int count) {
        return new DoubleBuffer[count];
    }

    /**
     * Wraps the mapped bytes as a double view over the same memory, so writes through the view
     * land in the mapping; the view takes the mapped buffer's byte order.
     */
    @Override
    protected DoubleBuffer createBuffer(MappedByteBuffer buffer) {
        return buffer.asDoubleBuffer();
    }

    /**
     * Calls ensureCapacity before writing, then stores at currentBufferPos and advances that
     * position and size by one each; the absolute put leaves the buffer's own position alone.
     */
    @Override
    public void add(double val) {
        ensureCapacity();
        currentBuffer.put(currentBufferPos++, val);
        size++;
    }

    /**
     * Each element is cast to Double and unboxed, so a null element throws NullPointerException
     * and a non-Double throws ClassCastException, with earlier elements already appended.
     */
    @Override
    public void addVector(CdComparableArray values) {
        for (int ii = 0; ii < values.size(); ii++)
            add((Double) values.get(ii));
    }

    /**
     * Returns a live view, not a copy: each value call reads through getQuick at that moment, so
     * later setQuick writes show through. Bounds are not checked here; from 5 and to 8 give size
     * 3, covering rows 5, 6 and 7.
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
                return OlapFactDoubleMemMapList.this.getQuick(from + pos);
            }
        };
    }

    /**
     * Unlike getVector, copies rows [from, to) into a boxed array, so the result does not follow
     * later writes.
     */
    @Override
    public Comparable getComparable(int from, int to) {
        Double[] values = new Double[to - from];
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = getQuick(from + ii);
        return new CdComparableArray(values);
    }

    @Override
    public void setQuick(int offset, double val) {
        buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
    }

    /**
     * If bufferItemCountBits were 10 and the mask 1023, row 2050 would read page 2 (2050 >> 10) at
     * offset 2 (2050 & 1023).
     */
    @Override
    public double getQuick(int rowId) {
        return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
    }

    /**
     * Linear scan from start for the first row equal to lookupValue under ==, so NaN never matches
     * and 0.0 matches -0.0. Returns -1 when start lies outside [0, size) or no row matches.
     */
    @Override
    public int lookup(double lookupValue, int start) {
        if (start < 0 || start >= this.size) return -1;

		int startIdx = start >> bufferItemCountBits;
        int startBufferIdx = start & bufferItemCountMask;
        int rowId = start;
        // Only the first page begins at the start offset, because startBufferIdx is reset to 0
        // after each page. The rowId < size test halts the scan before unwritten slots of the last
        // page, and limit halts it at each page's end.
        for (int idx = startIdx; idx < buffers.length; idx++) {
            DoubleBuffer buffer = buffers[idx];
            int limit = buffer.limit();
            int pageIdx = startBufferIdx;
            while (rowId < size && pageIdx < limit) {
                double value = buffer.get(pageIdx);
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
     * Always throws, so rows change only through add or setQuick.
     */
    @Override
    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    public void setNew(int rowId, double val) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * Only the low bits of each row id are used, so every id passed in must belong to the given
     * page.
     */
    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        DoubleBuffer values = buffers[buffer];
        for (int row = 0; row < len; row++) {
            int rowId = rowIds[row];
            double value = values.get(rowId & bufferItemCountMask);
            if (value != Double.NEGATIVE_INFINITY)
                aggregator.aggregate(value);
        }
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        double value = getQuick(rowId);
        if (value != Double.NEGATIVE_INFINITY)
            aggregator.aggregate(value);
    }

    /**
     * Treats block as a bit mask over rows startRowId to startRowId + 30, checking bits 0 to 30
     * only. For block 5 (bits 0 and 2), rows startRowId and startRowId + 2 are read. All read rows
     * must sit in the page of startRowId.
     */
    @Override
    protected void doAggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        DoubleBuffer page = buffers[startRowId >> bufferItemCountBits];
        int pageOffset = startRowId & bufferItemCountMask;

        for (int ii = 0; ii < 31; ii++) {
            boolean isSet = (1 << ii & block) != 0;
            if (isSet) {
                double value = page.get(pageOffset + ii);
                if (value != Double.NEGATIVE_INFINITY)
                    aggregator.aggregate(value);
            }
        }
    }

    /**
     * Offsets are page-relative positions in [startOffset, endOffset), not row ids.
     */
    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNumber, int startOffset, int endOffset) {
        DoubleBuffer buffer = buffers[bufferNumber];
        for (int offset = startOffset; offset < endOffset; offset++) {
            double value = buffer.get(offset);
            if (value != Double.NEGATIVE_INFINITY)
                aggregator.aggregate(value);
        }
    }

    /**
     * Rewinds the last page and bulk-copies buffer into it as doubles from offset 0, overwriting
     * what was there. The copy starts at buffer's current position; a source longer than the page
     * throws BufferOverflowException. size and currentBufferPos are not changed here.
     */
    @Override
    protected void addValues(ByteBuffer buffer) {
        DoubleBuffer typedBuffer = buffers[buffers.length - 1];
        typedBuffer.rewind();
        typedBuffer.put(buffer.asDoubleBuffer());
    }
}
