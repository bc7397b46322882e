package rallemex.dorvefen.olap.facts.column.memmaplist;

import java.io.File;

/**
 * Where and how a list maps its values: files named after the list in the directory, each file
 * holding 2^fileBits bytes at most, mapped by pages of 2^bufferBits values.
 */
public class OlapFactMemMapListConfiguration {

    private final File directory;
    private final String name;
    private final int fileBits;
    private final int bufferBits;

    public OlapFactMemMapListConfiguration(File directory, String name, int fileBits, int bufferBits) {
        this.directory = directory;
        this.name = name;
        this.fileBits = fileBits;
        this.bufferBits = bufferBits;
    }

    /**
     * Sibling lists share the directory and the bits. The suffix keeps their files apart, e.g.
     * m12-nulls_0.icc-facts.
     */
    private OlapFactMemMapListConfiguration copy(String suffix) {
        return new OlapFactMemMapListConfiguration(directory, name + suffix, fileBits, bufferBits);
    }

    public OlapFactMemMapListConfiguration copyForBooleanNulls() {
        return copy("-nulls");
    }

    public OlapFactMemMapListConfiguration copyForModifiedUtf8Positions() {
        return copy("-positions");
    }

    public OlapFactMemMapListConfiguration copyForModifiedUtf8Values() {
        return copy("-values");
    }

    public File getDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    public int getFileBits() {
        return fileBits;
    }

    public int getBufferBits() {
        return bufferBits;
    }

    /**
     * The file of the given index, e.g. "m12_3.icc-facts".
     */
    public File getFile(int fileIndex) {
        return new File(directory, name + "_" + fileIndex + ".icc-facts");
    }

    @Override
    public String toString() {
        // Used in error messages: the directory and name, without a file index.
        return new File(directory, name).getAbsolutePath();
    }
}
