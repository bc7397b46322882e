package rallemex.common.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.Nullable;

/**
 * A zip input stream rejecting the entries that would be written outside the target directory
 * once extracted (zip slip), and the archives with too many entries or too much data (zip bomb).
 */
public class SafeZipInputStream extends ZipInputStream {

    public static final int MAX_ENTRIES = 100_000;
    /**
     * 8 * 1024^3 = 8589934592 bytes, summed over all entries; long keeps the sum from overflowing.
     */
    public static final long MAX_TOTAL_SIZE = 8L * 1024 * 1024 * 1024;

    private final Path targetDirectory;
    private int entryCount;
    private long totalSize;

    public SafeZipInputStream(final InputStream in, final Path targetDirectory) {
        super(in);
        // Normalized once, so the startsWith check below compares normalized paths on both sides.
        this.targetDirectory = targetDirectory.toAbsolutePath().normalize();
    }

    @Override
    @Nullable
    public SafeZipEntry getNextEntry() throws IOException {
        final ZipEntry entry = super.getNextEntry();
        if (entry == null) {
            return null;
        }
        // Counts every entry returned by the parent, including the ones then rejected.
        if (++entryCount > MAX_ENTRIES) {
            throw new IOException("zip: too many entries (max:" + MAX_ENTRIES + ")");
        }
        final String name = entry.getName();
        // normalize removes '..': with target /t, "a/../../x" resolves to /x and is rejected.
        final Path resolved = targetDirectory.resolve(name).normalize();
        // A leading / or \ is rejected whatever resolve makes of it on the current OS.
        if (name.startsWith("/") || name.startsWith("\\") || !resolved.startsWith(targetDirectory)) {
            throw new IOException("zip: invalid entry name [" + name + "]");
        }
        return new SafeZipEntry(entry);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int read = super.read(b, off, len);
        // Counts the uncompressed bytes as the caller reads them; -1 at an entry end adds nothing.
        if (read > 0) {
            totalSize += read;
            if (totalSize > MAX_TOTAL_SIZE) {
                throw new IOException("zip: uncompressed size too large (max:" + MAX_TOTAL_SIZE + ")");
            }
        }
        return read;
    }
}
