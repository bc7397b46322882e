package rallemex.dorvefen.olap.facts.column.memlist;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactByteList;

import java.io.IOException;
import java.util.Arrays;

/**
 * Bytes kept in memory in pages of 2^bits bytes; read and written by slices (no aggregation).
 */
public class OlapFactBytePaginatedList extends OlapFactPaginatedList implements IOlapFactByteList {

    private final int bufferItemCountBits;
    private final int bufferItemCount;
    private final int bufferItemCountMask;

    private byte[][] pages = new byte[0][];
    private int size;

    /**
     * bits sets the page size: 10 gives pages of 1024 bytes with mask 1023. It must stay below 31
     * for 1 << bits to remain positive.
     */
    public OlapFactBytePaginatedList(int bits) {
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
        // pages are written by slices anywhere up to their end: kept whole
    }

    @Override
    public long sizeOf() {
        // Counts every allocated page in full, used or not, plus the list object itself.
        return CdRamUsageEstimator.shallowSizeOf(this) + (long) pages.length * bufferItemCount;
    }

    @Override
    public long sizeOfFiles() {
        return 0; // no file
    }

    @Override
    public int size() {
        return size;
    }

    private void ensureSize(int newSize) {
        // Rounds up to whole pages: with 1024-byte pages, 1025 bytes need 2 pages.
        int pageCount = (newSize + bufferItemCount - 1) >> bufferItemCountBits;
        if (pageCount > pages.length) {
            int from = pages.length;
            pages = Arrays.copyOf(pages, pageCount);
            for (int ii = from; ii < pageCount; ii++) {
                pages[ii] = new byte[bufferItemCount];
            }
        }
        // size grows to newSize but never shrinks; new pages start zeroed.
        size = Math.max(size, newSize);
    }

    @Override
    public void createZeroBuffers(int count) {
        // Adds whole pages of zeros, so size jumps to a page boundary even when the last page is
        // partly used: with 1024-byte pages, size 10 and count 2 give size 3072.
        ensureSize((pages.length + count) << bufferItemCountBits);
    }

    @Override
    public byte getQuick(int offset) {
        // Nothing is checked against size: an offset past size inside an allocated page reads
        // zero.
        return pages[offset >> bufferItemCountBits][offset & bufferItemCountMask];
    }

    @Override
    public void add(byte val) {
        int offset = size;
        // Allocation comes before the write so the target page exists when the offset starts a new
        // page.
        ensureSize(offset + 1);
        pages[offset >> bufferItemCountBits][offset & bufferItemCountMask] = val;
    }

    @Override
    public void add(byte[] values, int srcPos, int len) {
        int offset = size;
        ensureSize(offset + len);
        setQuick(offset, values, srcPos, len);
    }

    @Override
    public void setQuick(int offset, byte[] src, int srcPos, int len) {
        // setQuick does not allocate: the target range must already lie within pages made by add,
        // createZeroBuffers or restore.
        int done = 0;
        while (done < len) {
            int at = offset + done;
            int pageOffset = at & bufferItemCountMask;
            // Copies at most to the end of the current page, then continues in the next: 100 bytes
            // at offset 1000 with 1024-byte pages copy 24 bytes, then 76.
            int count = Math.min(len - done, bufferItemCount - pageOffset);
            System.arraycopy(src, srcPos + done, pages[at >> bufferItemCountBits], pageOffset, count);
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
            System.arraycopy(pages[at >> bufferItemCountBits], pageOffset, dst, dstPos + done, count);
            done += count;
        }
    }

    @Override
    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        // Byte lists hold slices of data rather than facts, so aggregation must never reach them.
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        out.writeInt(size);
        // Only the used part of the last page is written: size 1500 with 1024-byte pages writes
        // 1024 bytes, then 476. A cancel stops midway and leaves the stream short.
        for (int pageNb = 0; pageNb < pages.length && !context.isCancelling(); pageNb++) {
            int count = Math.min(bufferItemCount, size - (pageNb << bufferItemCountBits));
            out.write(pages[pageNb], 0, count);
        }
    }

    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        int count = in.readInt();
        // Pages are dropped first so ensureSize allocates fresh zeroed pages for exactly count
        // bytes.
        pages = new byte[0][];
        size = 0;
        ensureSize(count);
        for (int pageNb = 0; pageNb < pages.length && !context.isCancelling(); pageNb++) {
            int pageCount = Math.min(bufferItemCount, count - (pageNb << bufferItemCountBits));
            // A temporary array of the page's stored length, matching what save wrote for that
            // page.
            byte[] page = new byte[pageCount];
            in.readBytes(page);
            System.arraycopy(page, 0, pages[pageNb], 0, pageCount);
        }
    }
}
