package rallemex.dorvefen.olap.facts.column.memmaplist;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactByteList;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

/**
 * Bytes in memory-mapped pages, read and written by slices (no aggregation).
 */
public final class OlapFactByteMemMapList extends OlapFactBaseMemMapList<ByteBuffer> implements IOlapFactByteList {

    private OlapFactByteMemMapList(OlapFactMemMapListConfiguration configuration) {
        super(configuration);
    }

    public static IOlapFactByteList create(OlapFactMemMapListConfiguration configuration) {
        return new OlapFactByteMemMapList(configuration);
    }

    @Override
    protected String getFriendlyTypeName() {
        return "byte";
    }

    @Override
    public int getValueByteCount() {
        return 1;
    }

    @Override
    protected ByteBuffer[] createBuffers(int count) {
        return new ByteBuffer[count];
    }

    @Override
    protected ByteBuffer createBuffer(MappedByteBuffer buffer) {
        return buffer;
    }

    @Override
    public byte getQuick(int offset) {
        // The page of the row id, then its slot.
        return buffers[offset >> bufferItemCountBits].get(offset & bufferItemCountMask);
    }

    @Override
    public void add(byte val) {
        ensureCapacity();
        // An absolute put: slots are tracked by currentBufferPos, not by the buffer position.
        currentBuffer.put(currentBufferPos++, val);
        size++;
    }

    @Override
    public void add(byte[] values, int srcPos, int len) {
        int done = 0;
        while (done < len) {
            ensureCapacity();
            // Copies at most what fits in the last page. With 16 a page, 10 used and 20 values, it
            // copies 6 and then 14 into a new page.
            int count = Math.min(len - done, bufferItemCount - currentBufferPos);
            currentBuffer.put(currentBufferPos, values, srcPos + done, count);
            currentBufferPos += count;
            size += count;
            done += count;
        }
    }

    @Override
    public void setQuick(int offset, byte[] src, int srcPos, int len) {
        int done = 0;
        while (done < len) {
            int at = offset + done;
            int pageOffset = at & bufferItemCountMask;
            // A slice is split at page boundaries; the pages must already be mapped.
            int count = Math.min(len - done, bufferItemCount - pageOffset);
            buffers[at >> bufferItemCountBits].put(pageOffset, src, srcPos + done, count);
            done += count;
        }
    }

    @Override
    public void getQuick(byte[] dst, int dstPos, int offset, int len) {
        int done = 0;
        while (done < len) {
            int at = offset + done;
            int pageOffset = at & bufferItemCountMask;
            int count = Math.min(len - done, bufferItemCount - pageOffset);
            buffers[at >> bufferItemCountBits].get(pageOffset, dst, dstPos + done, count);
            done += count;
        }
    }

    @Override
    public void createZeroBuffers(int count) {
        for (int ii = 0; ii < count; ii++) {
            // Each pass maps a whole page and marks it full, so the next add starts a new page.
            // size then counts every mapped page.
            currentBufferPos = bufferItemCount;
            ensureCapacity();
            currentBufferPos = bufferItemCount;
            size = buffers.length << bufferItemCountBits;
        }
    }

    @Override
    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        // Byte lists are not aggregated.
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNumber, int startOffset, int endOffset) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    protected void doAggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    protected void addValues(ByteBuffer buffer) {
        ByteBuffer page = buffers[buffers.length - 1];
        // After the rewind, the relative put writes from the first slot. More than a page of bytes
        // throws BufferOverflowException.
        page.rewind();
        page.put(buffer);
    }
}
