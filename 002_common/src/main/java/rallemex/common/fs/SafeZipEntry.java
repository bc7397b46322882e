package rallemex.common.fs;

import java.util.zip.ZipEntry;

/**
 * An entry of a SafeZipInputStream: its name has been checked (no absolute path, no '..' leading
 * out of the extraction directory).
 */
public class SafeZipEntry extends ZipEntry {

    /**
     * Copies the name, sizes and other fields of the checked entry.
     */
    public SafeZipEntry(final ZipEntry entry) {
        super(entry);
    }
}
