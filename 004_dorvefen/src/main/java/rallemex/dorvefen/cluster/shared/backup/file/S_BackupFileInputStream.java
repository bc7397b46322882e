package rallemex.dorvefen.cluster.shared.backup.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a backup file; when the writer split it (see S_BackupMultiFileOutputStream) the reading goes
 * on into the files with suffixes 1, 2, and so on, as long as they exist.
 */
public abstract class S_BackupFileInputStream extends InputStream {

    private final File          file;
    private FileInputStream     stream;
    private int                 nextSuffix = 1;

    protected S_BackupFileInputStream(File file) throws IOException {
        this.file = file;
        this.stream = new FileInputStream(file);
    }

    public static S_BackupFileInputStream create(File file) throws IOException {
        return new S_BackupSingleFileInputStream(file);
    }

    /**
     * The next part is named from the base file and the suffix. The first absent part ends the
     * data.
     */
    private boolean nextFile() throws IOException {
        File next = S_BackupFileOutputStreamHelper.newFile(file, nextSuffix);
        if (!next.exists()) {
            return false;
        }
        // The current part is closed before the next is opened, so only one handle is open at a
        // time.
        stream.close();
        stream = new FileInputStream(next);
        nextSuffix++;
        return true;
    }

    @Override
    public int read() throws IOException {
        int b = stream.read();
        while (b == -1 && nextFile()) {
            b = stream.read();
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns 0 without switching parts, as the InputStream contract
        // expects.
        if (len == 0) {
            return 0;
        }
        int count = stream.read(b, off, len);
        // One call reads from a single part only, so near a part boundary it can return fewer than
        // len bytes.
        while (count == -1 && nextFile()) {
            count = stream.read(b, off, len);
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
