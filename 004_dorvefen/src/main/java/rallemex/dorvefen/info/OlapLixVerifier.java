package rallemex.dorvefen.info;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Verifies licence files. No verification key is available in this build, so no file can be
 * verified: every file is rejected (the callers then run with the missing licence content).
 */
public final class OlapLixVerifier {

    /**
     * volatile, so a thread calling file() sees the last file set by verify().
     */
    private static volatile File file;

    private OlapLixVerifier() {
    }

    /**
     * The licence file last given for verification (watched for changes), null if none.
     */
    @Nullable
    public static File file() {
        return file;
    }

    /**
     * Null: the file cannot be verified. The fatal error handler is told, and exits the process
     * when it is set to.
     */
    @Nullable
    public static OlapLixContent verify(CdFatalErrorHandler fatalErrorHandler, File lix, boolean log) {
        // Recorded before the rejection, so file() names the file even though it was refused.
        file = lix;
        final RuntimeException error = reject(lix, log);
        // The handler may exit the process; otherwise the null below is returned.
        fatalErrorHandler.handle(error, 1);
        return null;
    }

    /**
     * Null: the changed file cannot be verified, the current licence is kept.
     */
    @Nullable
    public static OlapLixContent verifyOnChange(File lix, boolean log) {
        // The file is not recorded here, so file() keeps naming the one given to verify().
        reject(lix, log);
        return null;
    }

    public static Map<String, String> createInfos(CdBabylonService babylon, OlapLixContent lixContent) {
        return lixContent.createInfos(babylon);
    }

    private static RuntimeException reject(File lix, boolean log) {
        // The absolute path is shown, so a relative file name can still be located.
        final String message = "licence file [" + lix.getAbsolutePath() + "] cannot be verified (no verification key)";
        if (log) {
            OlapLoggers.SERVER.error("[licence] " + message);
        }
        // Built but not thrown: verify() hands it to the fatal error handler.
        return new IllegalStateException(message);
    }
}
