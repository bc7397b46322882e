package rallemex.dorvefen.directories;

import java.io.File;
import java.io.Serializable;

/**
 * The directories the OLAP engine itself works with.
 */
public class OlapEngineDirectories implements Serializable {
    private static final long serialVersionUID = -6150380716569779505L;

    private final File tmpDirectory;
    private final File cubesDirectory;
    private final File schemaDataDirectory;
    private final File offlineDirectory;
    private final File pluginsDirectory;

    /**
     * Nothing is checked or copied; any directory may be null and is returned as given.
     */
    public OlapEngineDirectories(File tmpDirectory, File cubesDirectory, File schemaDataDirectory, File offlineDirectory,
                                 File pluginsDirectory) {
        this.tmpDirectory = tmpDirectory;
        this.cubesDirectory = cubesDirectory;
        this.schemaDataDirectory = schemaDataDirectory;
        this.offlineDirectory = offlineDirectory;
        this.pluginsDirectory = pluginsDirectory;
    }

    /**
     * Four getters end in two underscores, getSchemaDataDirectory does not; callers must match
     * each name exactly.
     */
    public File getTmpDirectory__() {
        return tmpDirectory;
    }

    public File getCubesDirectory__() {
        return cubesDirectory;
    }

    public File getSchemaDataDirectory() {
        return schemaDataDirectory;
    }

    public File getOfflineDirectory__() {
        return offlineDirectory;
    }

    public File getPluginsDirectory__() {
        return pluginsDirectory;
    }
}
