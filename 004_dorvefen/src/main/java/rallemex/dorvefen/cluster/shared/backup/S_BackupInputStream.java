package rallemex.dorvefen.cluster.shared.backup;

import rallemex.dorvefen.cluster.shared.backup.file.S_BackupFileInputStream;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads what S_BackupOutputStream wrote, ints being decoded with the byte order found in the file
 * header.
 */
public class S_BackupInputStream extends InputStream {

    private static final int BUFFER_SIZE = 64 * 1024;

    private final File file;
    private final BufferedInputStream in;
    private final ByteOrder byteOrder;
    private final ByteBuffer scratch;
    private final byte[] copy = new byte[BUFFER_SIZE];

    public S_BackupInputStream(OlapEngineBackupConfiguration configuration, File file) throws IOException {
        this.file = file;
        this.in = new BufferedInputStream(S_BackupFileInputStream.create(file), BUFFER_SIZE);
        int order = in.read();
        if (order == S_BackupOutputStream.BIG_ENDIAN) {
            byteOrder = ByteOrder.BIG_ENDIAN;
        } else if (order == S_BackupOutputStream.LITTLE_ENDIAN) {
            byteOrder = ByteOrder.LITTLE_ENDIAN;
        } else {
            in.close();
            throw new IOException("invalid backup file [" + file.getAbsolutePath() + "] [byte order:" + order + "]");
        }
        this.scratch = ByteBuffer.allocate(8).order(byteOrder);
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    private void readFully(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int count = in.read(b, off + done, len - done);
            if (count < 0) {
                throw new EOFException("unexpected end of backup file [" + file.getAbsolutePath() + "]");
            }
            done += count;
        }
    }

    public int readInt() throws IOException {
        readFully(scratch.array(), 0, 4);
        return scratch.getInt(0);
    }

    public void readInts(int[] values) throws IOException {
        for (int ii = 0; ii < values.length; ii++) {
            values[ii] = readInt();
        }
    }

    public void readBytes(byte[] bytes) throws IOException {
        readFully(bytes, 0, bytes.length);
    }

    /**
     * Reads len bytes into the buffer from its current position, leaving the position after them.
     */
    public void readBytes(ByteBuffer buffer, int len) throws IOException {
        int remaining = len;
        while (remaining > 0) {
            int count = Math.min(remaining, copy.length);
            readFully(copy, 0, count);
            buffer.put(copy, 0, count);
            remaining -= count;
        }
    }

    /**
     * Checks the marker written by S_BackupOutputStream.sync(): a missing one means the save did not
     * complete.
     */
    public void sync() throws IOException {
        int marker = readInt();
        if (marker != S_BackupOutputStream.SYNC_MARKER) {
            throw new IOException("incomplete backup file [" + file.getAbsolutePath() + "]");
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public void closeQuietly() {
        try {
            in.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
