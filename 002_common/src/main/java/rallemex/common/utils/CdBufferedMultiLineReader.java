package rallemex.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * The lines of several streams, one after the other: each stream is opened (by name) only when
 * reached.
 */
public class CdBufferedMultiLineReader implements CdLineReader {

    private final List<String> streamNames;
    private final Function<String, BufferedReader> opener;

    /**
     * Index of the next stream to open.
     */
    private int pos;
    @Nullable
    private BufferedReader current;
    /**
     * Empty before the first read; after the last stream it keeps the last name.
     */
    private String currentName = "";

    public CdBufferedMultiLineReader(final List<String> streamNames, final Function<String, BufferedReader> opener) {
        this.streamNames = streamNames;
        this.opener = opener;
    }

    @Override
    public String getCurrentFileName() {
        return currentName;
    }

    @Override
    public void forEachFileName(final Consumer<String> action) {
        // Lists every name, whatever has been read so far.
        streamNames.forEach(action);
    }

    @Override
    @Nullable
    public String readLine() throws IOException {
        while (true) {
            if (current == null) {
                if (pos >= streamNames.size()) {
                    return null;
                }
                currentName = streamNames.get(pos++);
                // pos is advanced before the open, so a stream whose opener throws is not retried
                // by the next call.
                current = opener.apply(currentName);
            }
            final String line = current.readLine();
            if (line != null) {
                return line;
            }
            // An empty or finished stream is closed and the loop moves on, so empty streams never
            // return an empty result early.
            current.close();
            current = null;
        }
    }

    @Override
    public void closeQuietly() {
        IOUtils.closeQuietly(current);
        current = null;
        // Resetting pos means a later readLine starts again from the first stream.
        pos = 0;
    }

    @Override
    public void close() throws IOException {
        if (current != null) {
            current.close();
        }
        current = null;
        pos = 0;
    }
}
