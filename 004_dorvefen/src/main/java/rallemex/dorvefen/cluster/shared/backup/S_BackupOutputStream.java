package rallemex.dorvefen.cluster.shared.backup;

import rallemex.dorvefen.cluster.shared.backup.file.S_BackupFileOutputStream;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Backup file writer. The first byte records the byte order used for every int that follows (the
 * native one), so raw buffers can be dumped as they are, and whether the rest is deflated (backup
 * compression configured); sync() ends the data with a marker that S_BackupInputStream.sync()
 * checks.
 */
public class S_BackupOutputStream extends OutputStream {

    /**
     * Written last by sync(). A reader that does not find it treats the file as incomplete.
     */
    static final int SYNC_MARKER = 0x5359_4E43;

    static final byte BIG_ENDIAN = 0;
    static final byte LITTLE_ENDIAN = 1;
    /**
     * Header flag: the data after the header byte is deflated.
     */
    static final byte COMPRESSED = 2;

    private static final int BUFFER_SIZE = 64 * 1024;

    private final S_BackupFileOutputStream file;
    private final OutputStream out;
    /**
     * The native order lets buffers filled on this machine be dumped without swapping. The reader
     * learns the order from the header byte.
     */
    private final ByteOrder byteOrder = ByteOrder.nativeOrder();
    private final ByteBuffer scratch = ByteBuffer.allocate(8).order(byteOrder);
    private final byte[] copy = new byte[BUFFER_SIZE];

    public S_BackupOutputStream(OlapEngineBackupConfiguration configuration, File file) throws IOException {
        this.file = S_BackupFileOutputStream.create(file, -1);
        boolean compressed = configuration.isCompressed();
        // The header goes straight to the file stream before the deflater wraps it. It therefore
        // stays uncompressed and readable before the reader knows whether to inflate.
        this.file.write((byteOrder == ByteOrder.BIG_ENDIAN ? BIG_ENDIAN : LITTLE_ENDIAN) | (compressed ? COMPRESSED : 0));
        // syncFlush true: flush() pushes everything written so far through the deflater. Without
        // it, sync() would leave data held inside the deflater.
        this.out = compressed
                ? new BufferedOutputStream(new DeflaterOutputStream(this.file, new Deflater(Deflater.BEST_SPEED), BUFFER_SIZE, true), BUFFER_SIZE)
                : new BufferedOutputStream(this.file, BUFFER_SIZE);
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void writeInt(int value) throws IOException {
        // Resets the position to 0. Without it, each putInt moves on by 4, and the third call
        // overflows the 8-byte buffer.
        scratch.clear();
        scratch.putInt(value);
        out.write(scratch.array(), 0, 4);
    }

    public void writeInts(int[] values) throws IOException {
        for (int value : values) {
            writeInt(value);
        }
    }

    /**
     * Writes len bytes from the buffer's current position, leaving the position after them.
     */
    public void writeBytes(ByteBuffer buffer, int len) throws IOException {
        int remaining = len;
        while (remaining > 0) {
            int count = Math.min(remaining, copy.length);
            // Throws BufferUnderflowException if fewer than len bytes remain in the buffer.
            buffer.get(copy, 0, count);
            out.write(copy, 0, count);
            remaining -= count;
        }
    }

    public void writeBytes(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    /**
     * Marks the data as complete and forces it to the storage device.
     */
    public void sync() throws IOException {
        // Order matters: marker first, then flush through the buffer and deflater, then sync the
        // file. Syncing earlier would leave bytes still buffered in memory.
        writeInt(SYNC_MARKER);
        out.flush();
        file.sync();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing out closes the whole chain down to the file stream.
        out.close();
    }
}
