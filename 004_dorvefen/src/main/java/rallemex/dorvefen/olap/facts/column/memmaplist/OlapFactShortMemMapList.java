/*
 * Stores a column of short values in memory-mapped pages, each seen through a ShortBuffer. The
 * base class decides capacity and page allocation and provides the shift and mask that split a row
 * id into a page index and an offset. Values are appended with add and read or overwritten in
 * place with getQuick and setQuick. The aggregation methods skip Short.MIN_VALUE, which marks a
 * missing value. lookup scans forward page by page but stops at size, so unused slots in the last
 * page never match.
 */
package rallemex.dorvefen.olap.facts.column.memmaplist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactShortList;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;

public class OlapFactShortMemMapList extends OlapFactBaseMemMapList<ShortBuffer> implements IOlapFactShortList {
    private OlapFactShortMemMapList(OlapFactMemMapListConfiguration configuration) {
        super(configuration);
    }

    public static IOlapFactShortList create(OlapFactMemMapListConfiguration configuration) {
        return new OlapFactShortMemMapList(configuration);
    }

    @Override
    protected String getFriendlyTypeName() {
        return "short";
    }

    @Override
    public int getValueByteCount() {
        // Each value takes two bytes, the width of a Java short.
        return 2;
    }

    @Override
    protected ShortBuffer[] createBuffers(int count) {
        return new ShortBuffer[count];
    }

    @Override
    protected ShortBuffer createBuffer(MappedByteBuffer buffer) {
        // The view counts positions in shorts, so an offset in a page is a row offset, not a byte
        // offset.
        return buffer.asShortBuffer();
    }

    @Override
    public void add(short val) {
        // Runs before the write, because the write relies on the currentBuffer and
        // currentBufferPos kept by the base class.
        ensureCapacity();

        // The absolute put writes at the page position and then advances it; size counts rows
        // across all pages.
        currentBuffer.put(currentBufferPos++, val);
        size++;
    }

    @Override
    public void addVector(CdComparableArray values) {
        for (int ii = 0; ii < values.size(); ii++) {
            // Each element must be a Short, otherwise the cast throws ClassCastException.
            add((Short) values.get(ii));
        }
    }

    @Override
    public IOlapDoubleValueIterable getVector(int from, int to) {
        // A lazy view that reads rows on demand and widens them to double, so it reflects later
        // writes to those rows.
        return new IOlapDoubleValueIterable() {
            @Override
            public int size() {
                // The range is half-open: from 10 to 15 gives size 5, and positions 0 to 4 read
                // rows 10 to 14.
                return to - from;
            }

            @Override
            public double value(int pos) {
                return OlapFactShortMemMapList.this.getQuick(from + pos);
            }
        };
    }

    @Override
    public Comparable getComparable(int from, int to) {
        // Boxes each row of the half-open range into an array that is wrapped as one comparable
        // value.
        Short[] values = new Short[to - from];
        for (int ii = 0; ii < values.length; ii++) {
            values[ii] = getQuick(from + ii);
        }
        return new CdComparableArray(values);
    }

    @Override
    public void setQuick(int offset, short val) {
        // The high bits select the page and the low bits the slot. With 16 bits, row 70000 lands
        // in page 1 at offset 4464. Nothing is checked against size.
        buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
    }

    @Override
    public short getQuick(int rowId) {
        return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
    }

    @Override
    public int lookup(short lookupValue, int start) {
        // A start outside the filled rows finds nothing.
        if (start < 0 || start >= size) {
            return -1;
        }

        // The page index and the offset inside it for the first row to check.
        int startIdx = start >> bufferItemCountBits;
        int startBufferIdx = start & bufferItemCountMask;
        int rowId = start;
        for (int idx = startIdx; idx < buffers.length; idx++) {
            ShortBuffer buffer = buffers[idx];
            int limit = buffer.limit();
            int pageIdx = startBufferIdx;
            // Both bounds apply: size stops at the last real row, and limit stops at the end of
            // each page.
            for (; rowId < size && pageIdx < limit; rowId++, pageIdx++) {
                short value = buffer.get(pageIdx);
                if (lookupValue == value) {
                    return rowId;
                }
            }
            // Every page after the first is scanned from offset 0.
            startBufferIdx = 0;
        }
        return -1;
    }

    @Override
    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    public void setNew(int rowId, short val) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        // All rowIds given here are taken to be in page buffer, so only their offset bits are
        // used.
        ShortBuffer values = buffers[buffer];
        for (int row = 0; row < len; row++) {
            int rowId = rowIds[row];
            short value = values.get(rowId & bufferItemCountMask);
            // Short.MIN_VALUE marks a missing value and is never passed to the aggregator.
            if (value != Short.MIN_VALUE) {
                aggregator.aggregate(value);
            }
        }
    }

    @Override
    public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        short value = getQuick(rowId);
        if (value != Short.MIN_VALUE) {
            aggregator.aggregate(value);
        }
    }

    @Override
    protected void doAggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        ShortBuffer page = buffers[startRowId >> bufferItemCountBits];
        int offset = startRowId & bufferItemCountMask;
        // Bit ii of block selects row startRowId + ii, and only bits 0 to 30 are tested. For
        // example, block 5 aggregates the rows at offset and offset + 2.
        for (int ii = 0; ii < 31; ii++) {
            boolean isSet = (((1 << ii) & block) != 0);
            if (isSet) {
                short value = page.get(offset + ii);
                if (value != Short.MIN_VALUE) {
                    aggregator.aggregate(value);
                }
            }
        }
    }

    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNumber, int startOffset, int endOffset) {
        ShortBuffer buffer = buffers[bufferNumber];
        // Works on one page over the half-open offset range [startOffset, endOffset).
        for (int offset = startOffset; offset < endOffset; offset++) {
            short value = buffer.get(offset);
            if (value != Short.MIN_VALUE) {
                aggregator.aggregate(value);
            }
        }
    }

    @Override
    protected void addValues(ByteBuffer buffer) {
        // Fills the newest page by rewinding it and bulk-copying every remaining short of the
        // source from position 0.
        ShortBuffer typedBuffer = buffers[buffers.length - 1];

        typedBuffer.rewind();
        typedBuffer.put(buffer.asShortBuffer());
    }
}
