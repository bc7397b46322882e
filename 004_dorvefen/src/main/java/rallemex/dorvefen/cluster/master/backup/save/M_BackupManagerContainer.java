package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The backup manager of each file system the server works on, created on first use. Without the
 * backup feature (licence) every manager refuses to back up or restore; with it, a manager that
 * cannot be set up does the same, reporting a setup error.
 */
public class M_BackupManagerContainer {

    private final boolean backupAvailable;
    private final OlapEngineBackupConfiguration configuration;
    /**
     * Keyed by identity: two distinct file system objects get separate managers even if they are
     * equal.
     */
    private final Map<CdVFileSystem, M_BackupManager> managers = new IdentityHashMap<>();

    public M_BackupManagerContainer(boolean backupAvailable, OlapEngineBackupConfiguration configuration) {
        this.backupAvailable = backupAvailable;
        this.configuration = configuration;
    }

    /**
     * The lock covers creation, so concurrent callers on the same file system get the same
     * manager.
     */
    public synchronized M_BackupManager getOrCreate(OlapRuntimeContext runtimeContext) {
        CdVFileSystem vfs = runtimeContext.getVfs();
        return managers.computeIfAbsent(vfs, key -> create(key, runtimeContext));
    }

    /**
     * The backups are kept in the backup directory of the file system.
     */
    private M_BackupManager create(CdVFileSystem vfs, OlapRuntimeContext runtimeContext) {
        if (!backupAvailable) {
            return new M_NoBackupManager(vfs, configuration, false);
        }
        OlapDirectoriesResolved directories = runtimeContext.getDirectoriesResolved();
        File backupDirectory = directories.getBackupDirectory();
        try {
            // A runtime context without the engine application context counts as a setup failure
            // and leads to the refusing manager below.
            if (!(runtimeContext.getAppContext() instanceof OlapEngineApplicationContext appContext)) {
                throw new IOException("missing application context");
            }
            // Creating the directory here makes a bad backup location show up once, at setup,
            // rather than on each backup.
            Files.createDirectories(backupDirectory.toPath());
            return new M_FileBackupManager(vfs, configuration, backupDirectory, directories.getTmpDirectory(), appContext.getHouseKeeper());
        } catch (IOException ex) {
            OlapLoggers.BACKUP.error("[backup] could not setup the backup in [" + backupDirectory.getAbsolutePath() + "]", ex);
            // This refusing manager is kept in the map, so setup is not retried until shutdownNow
            // clears it.
            return new M_NoBackupManager(vfs, configuration, true);
        }
    }

    public synchronized void shutdownNow() {
        for (M_BackupManager manager : managers.values()) {
            manager.shutdownNow();
        }
        // After clearing, the next getOrCreate builds a new manager for the file system.
        managers.clear();
    }
}
