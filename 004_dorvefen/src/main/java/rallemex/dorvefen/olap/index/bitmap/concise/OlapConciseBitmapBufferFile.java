/*
 * Backs one numbered data file inside the allocator's directory with a list of memory-mapped pages
 * of native-order ints, and carves buffers out of them. The allocator passes global item offsets
 * to allocate, which subtracts this file's base, maps a new page when the offset reaches past the
 * last one and returns a buffer pointing at a page index and an in-page position.
 * lastBufferByteCount tracks the bytes used in the last page; save writes only that much of it and
 * restore sets it from the stream. cleanupResources unmaps the pages, closes the file and deletes
 * it.
 */
package rallemex.dorvefen.olap.index.bitmap.concise;

import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class OlapConciseBitmapBufferFile {
    private final OlapConciseBitmapBufferAllocatorConfiguration configuration;
    private final int fileIndex;
    private final File file;

    /**
     * Kept open for the object's lifetime; its channel maps every page, and mapping past the
     * current end grows the file.
     */
    private final RandomAccessFile raFile;
    private final FileChannel raFileChannel;

    private MappedByteBuffer[] bBuffers;
    private IntBuffer[] iBuffers;
    /**
     * Bytes in use in the newest page; reset to 0 whenever a page is mapped.
     */
    private int lastBufferByteCount;

    public OlapConciseBitmapBufferFile(OlapConciseBitmapBufferAllocatorConfiguration configuration, int fileIndex) {
        this.configuration = configuration;
        this.fileIndex = fileIndex;
        this.file = new File(configuration.getLocation(), "b_" + fileIndex + ".icc-data");
        // A file with this index's name must not exist yet, so an existing file is never opened
        // and overwritten.
        if (file.exists()) {
            throw new RuntimeException("internal error: existing file (" + file.getAbsolutePath() + ")");
        }
        try {
            this.raFile = new RandomAccessFile(file, "rw");
        } catch (IOException ex) {
            throw new RuntimeException("file error", ex);
        }

        this.raFileChannel = raFile.getChannel();
        // Page size in bytes is the page item count times 4 bytes per int; fileBufferItemCountBits
        // 18 gives 1048576 bytes. Page 0 starts at position 0.
        long size = ((1 << configuration.getFileBufferItemCountBits()) << 2);
        long position = 0L;
        MappedByteBuffer buffer;
        try {
            buffer = raFileChannel.map(FileChannel.MapMode.READ_WRITE, position, size);
        } catch (IOException ex) {
            throw new RuntimeException("file error", ex);
        }
        // Native order lets the int view work without byte swapping, and save requires the backup
        // stream to use the same order.
        buffer.order(ByteOrder.nativeOrder());
        this.bBuffers = new MappedByteBuffer[1];
        this.iBuffers = new IntBuffer[1];
        bBuffers[0] = buffer;
        iBuffers[0] = buffer.asIntBuffer();
        this.lastBufferByteCount = 0;
    }

    public void cleanupResources(OlapFileCleaner cleaner) {
        destroyAllBuffers();
        try {
            raFile.close();
        } catch (IOException exception) {
            OlapLoggers.FACTS.warn("[idx-buffer] : could not close the file [" + file.getAbsolutePath() + "]");
        }
        // When deletion fails the file is handed to the cleaner instead.
        boolean deleted = CdVFileSystemUtils.deleteQuietly(file);
        if (!deleted) {
            cleaner.register(file);
        }
    }

    private void destroyAllBuffers() {
        for (int ii = 0; ii < bBuffers.length; ii++) {
            ByteBuffer buffer = bBuffers[ii];
            // Each page is unmapped explicitly so the mapping is released before the file is
            // closed and deleted.
            CdSystemUtils.unmap(OlapLoggers.SERVER, buffer);
            bBuffers[ii] = null;
        }
        for (int ii = 0; ii < iBuffers.length; ii++) {
            iBuffers[ii] = null;
        }
        lastBufferByteCount = 0;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public OlapConciseBitmapBuffer allocate(long offset) {
        // Offsets are global across files; subtracting this file's base gives the local offset, so
        // with fileItemCountBits 28 file 1 turns offset 268435712 into local 256.
        long fileOffset = ((long) configuration.getFileItemCount()) * fileIndex;
        long localOffset = offset - fileOffset;
        if (localOffset < 0) {
            throw new RuntimeException("internal error: inconsistent offset (file:" + fileIndex + ") (" + offset + ")(" + fileOffset + ")");
        }
        // High bits pick the page and low bits the int position in it; with 18 page bits, local
        // offset 262400 gives page 1, position 256. Adding a single page suffices because the
        // allocator asks for consecutive offsets.
        int bufferNb = (int) (localOffset >> configuration.getFileBufferItemCountBits());
        int len = bBuffers.length;
        if (bufferNb >= len) {
            addMappedByteBuffer();
        }
        IntBuffer buffer = this.iBuffers[bufferNb];
        int bufferOffset = (int) (localOffset & configuration.getFileBufferItemCountMask());

        // Each buffer takes bufferItemCount * 4 bytes (1024 for 256 items), so a 1048576-byte page
        // holds 1024 buffers; a running total above the page capacity is rejected.
        lastBufferByteCount += (configuration.getBufferItemCount() << 2);
        if (lastBufferByteCount > bBuffers[bufferNb].capacity()) {
            throw new RuntimeException("internal error: inconsistent buffer [" + bufferNb + "] [" + lastBufferByteCount + "] [" + bBuffers[bufferNb].capacity() + "]");
        }
        return new OlapConciseBitmapBuffer(this, bufferNb, buffer, bufferOffset);
    }

    private void addMappedByteBuffer() {
        int len = bBuffers.length;
        MappedByteBuffer[] bBuffers_ = new MappedByteBuffer[len + 1];
        System.arraycopy(bBuffers, 0, bBuffers_, 0, len);
        IntBuffer[] iBuffers_ = new IntBuffer[len + 1];
        System.arraycopy(iBuffers, 0, iBuffers_, 0, len);

        long size = ((1 << configuration.getFileBufferItemCountBits()) << 2);
        // Page n starts at n times the page size, so pages tile the file in index order without
        // gaps.
        long position = len * size;
        MappedByteBuffer buffer;
        try {
            buffer = raFileChannel.map(FileChannel.MapMode.READ_WRITE, position, size);
        } catch (IOException ex) {
            throw new RuntimeException("file error", ex);
        }
        buffer.order(ByteOrder.nativeOrder());
        bBuffers_[len] = buffer;
        iBuffers_[len] = buffer.asIntBuffer();
        this.bBuffers = bBuffers_;
        this.iBuffers = iBuffers_;
        this.lastBufferByteCount = 0;
    }

    public int getBufferCount() {
        return iBuffers.length;
    }

    public ByteBuffer getByteBuffer(int bufferIndex) {
        return this.bBuffers[bufferIndex];
    }

    public IntBuffer getIntBuffer(int bufferIndex) {
        return this.iBuffers[bufferIndex];
    }

    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Pages are written as raw bytes, so the stream's byte order must match this machine's for
        // the ints to read back correctly.
        if (out.getByteOrder() != ByteOrder.nativeOrder()) {
            throw new RuntimeException("internal error: inconsistent backup byte order [" + out.getByteOrder() + "] [" + ByteOrder.nativeOrder() + "]");
        }
        out.writeInt(bBuffers.length);
        ByteBuffer bBuffer;
        int bLen;
        for (int ii = 0; ii < bBuffers.length; ii++) {
            // Cancelling returns mid-stream, leaving only the pages written so far after the page
            // count.
            if (context.isCancelling()) {
                return;
            }
            bBuffer = bBuffers[ii];
            bBuffer.rewind();
            // Every earlier page is written in full; only the last is cut to lastBufferByteCount
            // bytes.
            bLen = (ii < (bBuffers.length - 1)) ? bBuffer.capacity() : lastBufferByteCount;
            out.writeInt(bLen);
            bBuffer.rewind();
            out.writeBytes(bBuffer, bLen);
            bBuffer.rewind();
        }
    }

    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        ByteOrder byteOrder = in.getByteOrder();
        int len = in.readInt();
        int bLen;
        ByteBuffer bBuffer;
        IntBuffer iBuffer;
        for (int ii = 0; ii < len; ii++) {
            if (context.isCancelling()) {
                return;
            }
            // Page 0 already exists from the constructor, so each later entry maps one more page;
            // each byte count read becomes lastBufferByteCount, leaving the last page's count
            // after the loop.
            if (ii > 0) {
                addMappedByteBuffer();
            }
            bLen = this.lastBufferByteCount = in.readInt();
            // With matching byte order the bytes go straight into the newest mapped page;
            // otherwise they land in a heap buffer in the stream's order, and copying through the
            // int views converts each int to native order.
            if (byteOrder == ByteOrder.nativeOrder()) {
                bBuffer = bBuffers[bBuffers.length - 1];
                bBuffer.rewind();
                in.readBytes(bBuffer, bLen);
            } else {
                bBuffer = ByteBuffer.allocate(bLen);
                bBuffer.order(byteOrder);
                bBuffer.rewind();
                in.readBytes(bBuffer, bLen);
                bBuffer.rewind();
                iBuffer = iBuffers[iBuffers.length - 1];
                iBuffer.rewind();
                iBuffer.put(bBuffer.asIntBuffer());
            }
            // Positions are rewound so later relative access starts at the page start.
            bBuffers[ii].rewind();
            iBuffers[ii].rewind();
        }
    }
}
