package rallemex.dorvefen.builder.datasource.file;

import rallemex.common.utils.CdLineReader;

import java.io.Closeable;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Splits the lines of text files into the values of a row.
 */
public abstract class OlapBuilderLineScanner implements Closeable {

    protected final String tableName;
    protected final CdLineReader lineReader;

    protected OlapBuilderLineScanner(String tableName, CdLineReader lineReader) {
        this.tableName = tableName;
        this.lineReader = lineReader;
    }

    /**
     * The values of the next line; null at the end of the files.
     */
    @Nullable
    public abstract String[] nextValues() throws IOException;

    /**
     * The number of the line last read (1 for the first line).
     */
    public abstract int getLineNumber();

    /**
     * The file the last line came from; together with getLineNumber it locates a row when reading
     * several files.
     */
    public String getCurrentFileName() {
        return lineReader.getCurrentFileName();
    }

    /**
     * Declares no IOException, so the scanner can be used in try-with-resources without a catch.
     */
    @Override
    public void close() {
        lineReader.closeQuietly();
    }
}
