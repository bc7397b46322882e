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
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads what S_BackupOutputStream wrote, ints being decoded with the byte order found in the file
 * header (inflating the data when the header says it is deflated).
 */
public class S_BackupInputStream extends InputStream {

    private static final int BUFFER_SIZE = 64 * 1024;

    private final File file;
    private final InputStream in;
    private final ByteOrder byteOrder;
    private final ByteBuffer scratch;
    private final byte[] copy = new byte[BUFFER_SIZE];

    public S_BackupInputStream(OlapEngineBackupConfiguration configuration, File file) throws IOException {
        this.file = file;
        S_BackupFileInputStream fileIn = S_BackupFileInputStream.create(file);
        int header = fileIn.read();
        // -1 (an empty file) is rejected, and so is any bit other than the two known flags. For
        // example, header 3 means little-endian and compressed, and header 4 is rejected.
        if (header < 0 || (header & ~(S_BackupOutputStream.LITTLE_ENDIAN | S_BackupOutputStream.COMPRESSED)) != 0) {
            // Nothing else holds fileIn yet, so it has to be closed here before throwing.
            fileIn.close();
            throw new IOException("invalid backup file [" + file.getAbsolutePath() + "] [header:" + header + "]");
        }
        // The byte order comes from the file and not from this machine, so ints decode as the
        // writer encoded them.
        this.byteOrder = (header & S_BackupOutputStream.LITTLE_ENDIAN) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        this.in = (header & S_BackupOutputStream.COMPRESSED) != 0
                ? new BufferedInputStream(new InflaterInputStream(fileIn, new Inflater(), BUFFER_SIZE), BUFFER_SIZE)
                : new BufferedInputStream(fileIn, BUFFER_SIZE);
        // Eight bytes, of which readInt uses the first four.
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

    /**
     * A single read may return fewer bytes than asked for, so it is repeated. Reaching the end
     * before len bytes throws instead of leaving the array partly filled.
     */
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
        // Absolute get at index 0, so the scratch position never moves between calls.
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
        // Copies through the 64 KiB array in chunks. The buffer must have len bytes remaining, or
        // put throws BufferOverflowException partway through.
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
        // The marker is decoded in the file's byte order, which is the same order the writer used
        // for it.
        int marker = readInt();
        if (marker != S_BackupOutputStream.SYNC_MARKER) {
            throw new IOException("incomplete backup file [" + file.getAbsolutePath() + "]");
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * For cleanup paths where an exception is already being thrown and a second one would hide it.
     */
    public void closeQuietly() {
        try {
            in.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
