package rallemex.common.fs;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;

public abstract class CdVFileSystemUtils {

    /**
     * Deletes a file or a directory with its content; true when nothing is left.
     */
    public static boolean deleteQuietly(@Nullable final File file) {
        if (file == null) {
            return true;
        }
        // Swallows every failure; the returned flag is the only sign of one.
        FileUtils.deleteQuietly(file);
        // Also true when the file never existed.
        return !file.exists();
    }

    /**
     * Copies the content of a directory into another one (created when missing).
     */
    public static void copyDirectory(final File from, final File to) throws IOException {
        FileUtils.copyDirectory(from, to);
    }
}
