package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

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
    private final Map<CdVFileSystem, M_BackupManager> managers = new IdentityHashMap<>();

    public M_BackupManagerContainer(boolean backupAvailable, OlapEngineBackupConfiguration configuration) {
        this.backupAvailable = backupAvailable;
        this.configuration = configuration;
    }

    public synchronized M_BackupManager getOrCreate(OlapRuntimeContext runtimeContext) {
        CdVFileSystem vfs = runtimeContext.getVfs();
        return managers.computeIfAbsent(vfs, key -> new M_NoBackupManager(key, configuration, backupAvailable));
    }

    public synchronized void shutdownNow() {
        for (M_BackupManager manager : managers.values()) {
            manager.shutdownNow();
        }
        managers.clear();
    }
}
