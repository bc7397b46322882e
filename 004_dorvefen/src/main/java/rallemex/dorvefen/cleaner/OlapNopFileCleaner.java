package rallemex.dorvefen.cleaner;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;

/**
 * For the systems where a file that could not be deleted will not be deletable later either: the
 * file is only reported.
 */
public final class OlapNopFileCleaner implements OlapFileCleaner {

    /**
     * Stateless, hence one shared instance.
     */
    public static final OlapNopFileCleaner INSTANCE = new OlapNopFileCleaner();

    private OlapNopFileCleaner() {
    }

    @Override
    public void register(File file) {
        // Only logged: the file is neither kept nor retried.
        OlapLoggers.GENERAL.warn("[file-cleaner] could not delete [" + file.getAbsolutePath() + "]");
    }

    @Override
    public void shutdownNow() {
    }
}
