/*
 * Keeps a growing column of floats in memory-mapped pages, each wrapped as a FloatBuffer, and
 * passes stored values to aggregators. add appends at currentBufferPos of currentBuffer and
 * increments size. Reads and writes by row id split the id into a page number (id >>
 * bufferItemCountBits) and an in-page offset (id & bufferItemCountMask). All aggregation paths
 * skip slots equal to Float.NEGATIVE_INFINITY. setNew always throws, so rows are written only by
 * add or setQuick.
 */
package rallemex.dorvefen.olap.facts.column.memmaplist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactFloatList;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;

public class OlapFactFloatMemMapList extends OlapFactBaseMemMapList<FloatBuffer> implements IOlapFactFloatList {
    private OlapFactFloatMemMapList(OlapFactMemMapListConfiguration configuration) {
        super(configuration);
    }

    public static IOlapFactFloatList create(OlapFactMemMapListConfiguration configuration) {
        return new OlapFactFloatMemMapList(configuration);
    }

    @Override
    protected String getFriendlyTypeName() {
        return "float";
    }

    @Override
    public int getValueByteCount() {
        return 4;
    }

    @Override
    protected FloatBuffer[] createBuffers(int count) {
        return new FloatBuffer[count];
    }

    /**
     * The float view shares the mapped memory and its byte order, so writes through it reach the
     * mapping.
     */
    @Override
    protected FloatBuffer createBuffer(MappedByteBuffer buffer) {
        return buffer.asFloatBuffer();
    }

    /**
     * ensureCapacity is called before the write; the absolute put at currentBufferPos leaves the
     * buffer's position unchanged, and size counts the appended rows.
     */
    @Override
    public void add(float val) {
        ensureCapacity();
        currentBuffer.put(currentBufferPos++, val);
        size++;
    }

    /**
     * Elements are cast to Float and unboxed: a null throws NullPointerException and another type
     * throws ClassCastException, after earlier elements have already been added.
     */
    @Override
    public void addVector(CdComparableArray values) {
        for (int ii = 0; ii < values.size(); ii++)
            add((Float) values.get(ii));
    }

    /**
     * Live view over rows [from, to): each value is read through getQuick on demand and widened
     * exactly to double. No bounds are checked; from 2 and to 6 give size 4.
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
                return OlapFactFloatMemMapList.this.getQuick(from + pos);
            }
        };
    }

    /**
     * Copies the range into a boxed Float array, so later writes do not change the result.
     */
    @Override
    public Comparable getComparable(int from, int to) {
        Float[] values = new Float[to - from];
        for (int ii = 0; ii < values.length; ii++)
            values[ii] = getQuick(from + ii);
        return new CdComparableArray(values);
    }

    @Override
    public void setQuick(int offset, float val) {
        buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
    }

    /**
     * With bufferItemCountBits 10 and mask 1023, row 1030 would map to page 1, offset 6.
     */
    @Override
    public float getQuick(int rowId) {
        return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
    }

    /**
     * Finds the first row at or after start whose value equals lookupValue under float ==, so NaN
     * never matches and 0.0f matches -0.0f. Returns -1 for start outside [0, size) or when nothing
     * matches.
     */
    @Override
    public int lookup(float lookupValue, int start) {
        if (start < 0 || start >= this.size) return -1;

		int startIdx = start >> bufferItemCountBits;
        int startBufferIdx = start & bufferItemCountMask;
        int rowId = start;
        // startBufferIdx applies to the first page only and is then reset to 0. rowId < size stops
        // the scan before unwritten slots; limit ends each page.
        for (int idx = startIdx; idx < buffers.length; idx++) {
            FloatBuffer buffer = buffers[idx];
            int limit = buffer.limit();
            int pageIdx = startBufferIdx;
            while (rowId < size && pageIdx < limit) {
                float value = buffer.get(pageIdx);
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
    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    public void setNew(int rowId, float val) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * Only each row id's low bits are used, so all ids must lie in the given page.
     */
    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        FloatBuffer values = buffers[buffer];
        for (int row = 0; row < len; row++) {
            int rowId = rowIds[row];
            float value = values.get(rowId & bufferItemCountMask);
            if (value != Float.NEGATIVE_INFINITY)
                aggregator.aggregate(value);
        }
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        float value = getQuick(rowId);
        if (value != Float.NEGATIVE_INFINITY)
            aggregator.aggregate(value);
    }

    /**
     * Bits 0 to 30 of block select rows startRowId + ii within one page. Block 6 (bits 1 and 2)
     * reads rows startRowId + 1 and startRowId + 2.
     */
    @Override
    protected void doAggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        FloatBuffer page = buffers[startRowId >> bufferItemCountBits];
        int offset = startRowId & bufferItemCountMask;

        for (int ii = 0; ii < 31; ii++) {
            boolean isSet = (1 << ii & block) != 0;
            if (isSet) {
                float value = page.get(offset + ii);
                if (value != Float.NEGATIVE_INFINITY)
                    aggregator.aggregate(value);
            }
        }
    }

    /**
     * startOffset and endOffset are positions inside one page, end exclusive, not row ids.
     */
    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNumber, int startOffset, int endOffset) {
        FloatBuffer buffer = buffers[bufferNumber];
        for (int offset = startOffset; offset < endOffset; offset++) {
            float value = buffer.get(offset);
            if (value != Float.NEGATIVE_INFINITY)
                aggregator.aggregate(value);
        }
    }

    /**
     * Rewinds the last page and overwrites it from offset 0 with buffer's remaining bytes read as
     * floats, starting at buffer's position; a source larger than the page throws
     * BufferOverflowException. size and currentBufferPos stay as they were.
     */
    @Override
    protected void addValues(ByteBuffer buffer) {
        FloatBuffer typedBuffer = buffers[buffers.length - 1];
        typedBuffer.rewind();
        typedBuffer.put(buffer.asFloatBuffer());
    }
}
