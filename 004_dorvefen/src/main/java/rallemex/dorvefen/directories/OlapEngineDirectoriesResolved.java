package rallemex.dorvefen.directories;

import rallemex.common.fs.CdVFileSystem;

import java.io.File;

/**
 * The engine directories as seen by a tenant (or the root).
 */
public class OlapEngineDirectoriesResolved {

    private final CdVFileSystem vfs;
    private final File tmpDirectory;
    private final File cubesDirectory;
    private final File schemaDataDirectory;
    private final File offlineDirectory;
    private final File pluginsDirectory;

    /**
     * Holds the CdVFileSystem with the five directories; nothing is checked or copied. Unlike
     * OlapEngineDirectories, not Serializable.
     */
    public OlapEngineDirectoriesResolved(CdVFileSystem vfs, File tmpDirectory, File cubesDirectory, File schemaDataDirectory,
                                         File offlineDirectory, File pluginsDirectory) {
        this.vfs = vfs;
        this.tmpDirectory = tmpDirectory;
        this.cubesDirectory = cubesDirectory;
        this.schemaDataDirectory = schemaDataDirectory;
        this.offlineDirectory = offlineDirectory;
        this.pluginsDirectory = pluginsDirectory;
    }

    public CdVFileSystem getVfs() {
        return vfs;
    }

    /**
     * Plain getter names here, without trailing underscores.
     */
    public File getTmpDirectory() {
        return tmpDirectory;
    }

    public File getCubesDirectory() {
        return cubesDirectory;
    }

    public File getSchemaDataDirectory() {
        return schemaDataDirectory;
    }

    public File getOfflineDirectory() {
        return offlineDirectory;
    }

    public File getPluginsDirectory() {
        return pluginsDirectory;
    }
}
