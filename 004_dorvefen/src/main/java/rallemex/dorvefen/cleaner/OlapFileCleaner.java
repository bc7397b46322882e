package rallemex.dorvefen.cleaner;

import java.io.File;

/**
 * Deletes the files (or directories) that could not be deleted at once, e.g. memory mapped files
 * that Windows keeps locked until they are garbage collected.
 */
public interface OlapFileCleaner {

    /**
     * Called with a file or directory that could not be deleted at once.
     */
    void register(File file);

    /**
     * Called at shutdown; no retry follows.
     */
    void shutdownNow();
}
