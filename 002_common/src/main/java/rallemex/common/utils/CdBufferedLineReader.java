package rallemex.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * The lines of one reader.
 */
public class CdBufferedLineReader implements CdLineReader {

    private final BufferedReader reader;
    private final String fileName;

    public CdBufferedLineReader(final BufferedReader reader, final String fileName) {
        this.reader = reader;
        this.fileName = fileName;
    }

    @Override
    public String getCurrentFileName() {
        return fileName;
    }

    @Override
    public void forEachFileName(final Consumer<String> action) {
        // A single reader has exactly one name to report.
        action.accept(fileName);
    }

    @Override
    @Nullable
    public String readLine() throws IOException {
        return reader.readLine();
    }

    @Override
    public void closeQuietly() {
        IOUtils.closeQuietly(reader);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
