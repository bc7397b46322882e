package rallemex.common.fs;

import java.nio.file.Path;

/**
 * A path visited by the virtual file system.
 */
public class CdVFilePath {

    /**
     * Kept as given; toString shows it without making it absolute.
     */
    public final Path path;

    public CdVFilePath(final Path path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
