package rallemex.dorvefen.olap.facts.column.memmaplist;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdSystemUtils;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.concise.ConciseMaths;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Values mapped from files page by page: a page holds 2^bufferBits values, a file holds as many
 * pages as fit in 2^fileBits bytes, and a row id splits into page (high bits) and slot (low bits).
 * Values are appended at currentBufferPos of currentBuffer, the last page.
 */
public abstract class OlapFactBaseMemMapList<BUFFER extends Buffer> extends OlapFactMemMapList {

    protected final OlapFactMemMapListConfiguration configuration;
    /**
     * bufferItemCountMask keeps the slot of a row id and the shift by bufferItemCountBits gives
     * its page. With 4 bits, row 37 is page 2, slot 5.
     */
    protected final int bufferItemCountBits;
    protected final int bufferItemCount;
    protected final int bufferItemCountMask;

    /**
     * One entry per mapped page, in page order. Once a page exists, currentBuffer is the last one.
     */
    protected BUFFER[] buffers;
    protected BUFFER currentBuffer;
    protected int currentBufferPos;
    protected int size;

    /**
     * Parallel to buffers: the raw mappings, kept for unmapping and for save, which reads their
     * bytes.
     */
    private MappedByteBuffer[] byteBuffers = new MappedByteBuffer[0];
    /**
     * The entry at index i is the open file configuration.getFile(i). It only grows, in file index
     * order.
     */
    private final List<RandomAccessFile> files = new ArrayList<>();

    protected OlapFactBaseMemMapList(OlapFactMemMapListConfiguration configuration) {
        this.configuration = configuration;
        this.bufferItemCountBits = configuration.getBufferBits();
        // The page size must fit an int, so bufferBits has to stay below 31.
        this.bufferItemCount = 1 << bufferItemCountBits;
        this.bufferItemCountMask = bufferItemCount - 1;
        this.buffers = createBuffers(0);
        // no page yet: the first add maps one
        this.currentBufferPos = bufferItemCount;
    }

    protected abstract String getFriendlyTypeName();

    public abstract int getValueByteCount();

    protected abstract BUFFER[] createBuffers(int count);

    protected abstract BUFFER createBuffer(MappedByteBuffer buffer);

    /**
     * Copies the bytes (one page at most) into the last page, from its first slot.
     */
    protected abstract void addValues(ByteBuffer buffer);

    private int getPageByteCount() {
        // Example: 2^16 values of 8 bytes give a page of 2^19 bytes.
        return bufferItemCount * getValueByteCount();
    }

    private int getPagesPerFile() {
        // Assumes the value byte count is a power of two. With 2^16 values of 8 bytes a page takes
        // 19 bits, so fileBits 30 gives 2^11 pages per file. When fileBits is below the page bits,
        // each file holds one page and exceeds 2^fileBits.
        int pageBytesBits = bufferItemCountBits + Integer.numberOfTrailingZeros(getValueByteCount());
        return 1 << Math.max(0, configuration.getFileBits() - pageBytesBits);
    }

    /**
     * Maps a new last page when the current one is full.
     */
    protected void ensureCapacity() {
        if (currentBufferPos < bufferItemCount) {
            return;
        }
        // The new page number is the current page count; the file index and the position follow
        // from it.
        int pageNb = buffers.length;
        int pagesPerFile = getPagesPerFile();
        int fileIndex = pageNb / pagesPerFile;
        try {
            if (fileIndex >= files.size()) {
                File file = configuration.getFile(fileIndex);
                // RandomAccessFile in rw mode creates the file but not its directory.
                file.getParentFile().mkdirs();
                files.add(new RandomAccessFile(file, "rw"));
            }
            FileChannel channel = files.get(fileIndex).getChannel();
            // The long product keeps positions past 2 GiB from overflowing an int.
            long position = (long) (pageNb % pagesPerFile) * getPageByteCount();
            // Mapping past the end of the file grows the file to hold the page.
            MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_WRITE, position, getPageByteCount());
            // Native order; save refuses a backup stream with another order.
            byteBuffer.order(ByteOrder.nativeOrder());
            // Both arrays grow by one page only after the mapping succeeded.
            byteBuffers = Arrays.copyOf(byteBuffers, pageNb + 1);
            byteBuffers[pageNb] = byteBuffer;
            buffers = Arrays.copyOf(buffers, pageNb + 1);
            buffers[pageNb] = createBuffer(byteBuffer);
        } catch (IOException ex) {
            // Any IOException is rethrown unchecked.
            throw new RuntimeException("file error [" + configuration + "] [" + getFriendlyTypeName() + "]", ex);
        }
        currentBuffer = buffers[pageNb];
        currentBufferPos = 0;
    }

    public void cleanupResources(OlapFileCleaner cleaner) {
        // Pages are unmapped before their files are closed and deleted. A file that cannot be
        // deleted now is left to the cleaner.
        for (int ii = 0; ii < byteBuffers.length; ii++) {
            CdSystemUtils.unmap(OlapLoggers.FACTS, byteBuffers[ii]);
            byteBuffers[ii] = null;
        }
        buffers = createBuffers(0);
        currentBuffer = null;
        for (int ii = 0; ii < files.size(); ii++) {
            try {
                files.get(ii).close();
            } catch (IOException ex) {
                OlapLoggers.FACTS.warn("[mmap] could not close the file [" + configuration.getFile(ii).getAbsolutePath() + "]");
            }
            File file = configuration.getFile(ii);
            if (!CdVFileSystemUtils.deleteQuietly(file)) {
                cleaner.register(file);
            }
        }
        files.clear();
    }

    public int getBufferItemCount() {
        return bufferItemCount;
    }

    public int getBufferCount() {
        return buffers.length;
    }

    @Override
    public int size() {
        return size;
    }

    public void trimToSize() {
        // mapped pages stay whole
    }

    public long sizeOf() {
        // Shallow size only. The mapped pages are outside the heap and are counted by sizeOfFiles.
        return CdRamUsageEstimator.shallowSizeOf(this);
    }

    public long sizeOfFiles() {
        // Counts whole pages, including the unused slots of the last one.
        return (long) buffers.length * getPageByteCount();
    }

    // aggregation (same splitting as the in-memory lists)

    public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
        // endRowId is exclusive. With 16 values a page, rows 5 to 40 give page 0 slots 5 to 15,
        // all of page 1, and page 2 slots 0 to 7. An end on a page boundary such as 32 skips the
        // empty last call.
        int startPageNb = startRowId >> bufferItemCountBits;
        int startPageOffset = startRowId & bufferItemCountMask;
        int endPageNb = endRowId >> bufferItemCountBits;
        int endPageOffset = endRowId & bufferItemCountMask;

        doAggregateRange(aggregator, startPageNb, startPageOffset, (startPageNb == endPageNb ? endPageOffset : bufferItemCount));
        for (int pageNb = startPageNb + 1; pageNb < endPageNb; pageNb++) {
            doAggregateRange(aggregator, pageNb, 0, bufferItemCount);
        }
        if (endPageNb > startPageNb && endPageOffset != 0) {
            doAggregateRange(aggregator, endPageNb, 0, endPageOffset);
        }
    }

    protected abstract void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNumber, int startOffset, int endOffset);

    public void aggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block) {
        // Bits 0 to 30 each stand for one row from startRowId; bit 31 is cleared.
        block &= 0x7FFFFFFF;
        if (ConciseMaths.containsOnlyOneBit(block)) {
            aggregatePoint(aggregator, startRowId + ConciseMaths.numberOfTrailingZeros(block));
        } else if ((startRowId >> bufferItemCountBits) == ((startRowId + 30) >> bufferItemCountBits)) {
            doAggregateBlock(aggregator, startRowId, block);
        } else {
            // Otherwise the block spans two pages, so each set bit is aggregated as a point.
            for (int ii = 0; ii < 31; ii++) {
                if (((1 << ii) & block) != 0) {
                    aggregatePoint(aggregator, startRowId + ii);
                }
            }
        }
    }

    protected abstract void doAggregateBlock(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int block);

    public abstract void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId);

    /**
     * The row ids are sorted: when the first and last are in the same page, all are.
     */
    public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
        // Needs len of at least one.
        int b1 = rowIds[0] >> bufferItemCountBits;
        int b2 = rowIds[len - 1] >> bufferItemCountBits;
        if (b1 == b2) {
            aggregateSingleBufferPoints(aggregator, b1, rowIds, len);
        } else {
            for (int row = 0; row < len; row++) {
                aggregatePoint(aggregator, rowIds[row]);
            }
        }
    }

    protected abstract void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len);

    // backup

    /**
     * The size, then the used bytes of each page.
     */
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Format: the size, then for each page only the bytes of its used rows.
        out.writeInt(size);
        int valueBytes = getValueByteCount();
        for (int pageNb = 0; pageNb < byteBuffers.length && !context.isCancelling(); pageNb++) {
            // Every page before the last is full; the last holds the rest of size.
            int count = Math.min(bufferItemCount, size - (pageNb << bufferItemCountBits));
            // A duplicate, so reading does not move the position of the mapped page.
            ByteBuffer page = byteBuffers[pageNb].duplicate().order(byteBuffers[pageNb].order());
            page.rewind();
            // The bytes are copied raw, so the stream must use the page order.
            if (out.getByteOrder() == page.order()) {
                out.writeBytes(page, count * valueBytes);
            } else {
                throw new RuntimeException("internal error: inconsistent backup byte order [" + out.getByteOrder() + "] [" + page.order() + "]");
            }
        }
    }

    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        int count = in.readInt();
        int valueBytes = getValueByteCount();
        int restored = 0;
        while (restored < count && !context.isCancelling()) {
            int pageCount = Math.min(bufferItemCount, count - restored);
            // Each chunk gets a new page, because addValues writes from the first slot of the last
            // page.
            currentBufferPos = bufferItemCount;
            ensureCapacity();
            ByteBuffer bytes = ByteBuffer.allocate(pageCount * valueBytes).order(in.getByteOrder());
            in.readBytes(bytes, pageCount * valueBytes);
            bytes.flip();
            addValues(bytes);
            // Only the last chunk can leave its page partly filled.
            currentBufferPos = pageCount;
            restored += pageCount;
        }
        // On cancel, size counts only the rows restored.
        size = restored;
    }
}
