package rallemex.common.utils;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Reads lines from one or several files (one after the other).
 */
public interface CdLineReader extends Closeable {

    /**
     * The name of the file being read.
     */
    String getCurrentFileName();

    void forEachFileName(Consumer<String> action);

    /**
     * The next line, null at the end of the last file.
     */
    @Nullable
    String readLine() throws IOException;

    /**
     * Unlike close, this throws no IOException, so it suits finally blocks and cleanup after
     * another failure.
     */
    void closeQuietly();
}
