package rallemex.dorvefen.cluster.master.backup.restore;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderBackupTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManager;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupTableRowReader;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A restore from a backup directory under way: what the build reads back (many-to-many, bridges,
 * facts, save points, unresolved rows) is done by the backup manager, the partitions to restore
 * are those found in the backup.
 */
public class M_RestoreContext {
    private final M_BackupManager backupManager;
    private final OlapBuilderContext context;
    private final S_BackupMode mode;
    private final File dir;
    private final boolean version0;
    private final boolean version1;
    /**
     * Kept as given, not copied.
     */
    private final List<M_RestorePartition> restoringPartitions;

    public M_RestoreContext(M_BackupManager backupManager, OlapBuilderContext context, S_BackupMode mode, File dir,
                            boolean version0, boolean version1, List<M_RestorePartition> restoringPartitions) {
        this.backupManager = backupManager;
        this.context = context;
        this.mode = mode;
        this.dir = dir;
        this.version0 = version0;
        this.version1 = version1;
        this.restoringPartitions = restoringPartitions;
    }

    public CdVFileSystem getVfs() {
        return backupManager.getVfs();
    }

    public OlapEngineBackupConfiguration getConfiguration() {
        return backupManager.getConfiguration();
    }

    public OlapBuilderContext getBuildContext() {
        return context;
    }

    public boolean isCancelling() {
        return context.isCancelling();
    }

    public OlapSchema getSchema() {
        return context.getSchema();
    }

    public String getSchemaName() {
        return getSchema().getName();
    }

    public S_BackupMode getMode() {
        return mode;
    }

    /**
     * Backups written by the first format versions, read with their own layouts.
     */
    public boolean isVersion0() {
        return version0;
    }

    /**
     * Both version flags come from the caller and are not checked against each other.
     */
    public boolean isVersion1() {
        return version1;
    }

    public File getDir() {
        return dir;
    }

    /**
     * These fixed subdirectory names under the backup directory must match those the backup was
     * written with.
     */
    public File getTablesDir() {
        return new File(dir, "tables");
    }

    public File getM2MsDir() {
        return new File(dir, "m2ms");
    }

    public File getBridgesDir() {
        return new File(dir, "bridges");
    }

    public File getFactsDir() {
        return new File(dir, "facts");
    }

    public File getSavePointsDir() {
        return new File(dir, "save-points");
    }

    public File getCubesUnresolvedRowsDir() {
        return new File(dir, "unresolved-rows");
    }

    public List<M_RestorePartition> getRestoringPartitions() {
        return restoringPartitions;
    }

    /**
     * The rows of the table saved in the backup; null when the backup has none of its rows (the
     * table is then read from its data source).
     */
    @Nullable
    public IOlapBuilderTableRowReader createRowReaderForRestore(OlapBuilderBaseDataTable table, boolean tablePartition) {
        // Looked up with no partition key: this is the file of the whole table.
        File file = M_BackupTableRowReader.getFile(getTablesDir(), table, null);
        // A missing file means the backup holds no rows for the table.
        return file.exists() ? new M_RestoreTableRowReader(this, table, file, null) : null;
    }

    /**
     * The rows of each partition of the table saved in the backup (incremental load), one reader
     * per partition; none when the backup has none of its partitions.
     */
    public List<IOlapBuilderTableRowReader> createPartitionRowReadersForRestore(OlapBuilderBaseDataTable table) {
        List<IOlapBuilderTableRowReader> readers = new ArrayList<>();
        // Partition files sit in a directory named by the table id. listFiles returns null when
        // that directory is missing or unreadable.
        File[] files = new File(getTablesDir(), table.getId()).listFiles((dir, name) -> name.endsWith(M_BackupTableRowReader.FILE_EXTENSION));
        if (files != null) {
            // Sorted so the partitions are read in the same order on every restore.
            Arrays.sort(files);
            for (File file : files) {
                // File name without the extension: input type, separator, URL-encoded partition
                // value.
                String name = file.getName().substring(0, file.getName().length() - M_BackupTableRowReader.FILE_EXTENSION.length());
                // Split at the first separator. A name without one gives -1, and the substring
                // below then throws.
                int separator = name.indexOf(M_BackupTableRowReader.PARTITION_SEPARATOR);
                // valueOf throws on an input type name the enum does not know. The value is
                // URL-decoded as UTF-8.
                readers.add(new M_RestoreTableRowReader(this, table, file, new OlapBuilderBackupTablePartitionKey(OlapBuilderInputType.valueOf(name.substring(0, separator)),
                        URLDecoder.decode(name.substring(separator + 1), StandardCharsets.UTF_8))));
            }
        }
        // Empty when the directory is missing or holds no partition file.
        return readers;
    }

    /**
     * Each restore step is carried out by the backup manager with this context.
     */
    public void restoreMany2Many() {
        backupManager.restoreMany2Many(this);
    }

    public void restoreBridges() {
        backupManager.restoreBridges(this);
    }

    public void restoreFacts(@Nullable List<OlapRegularCube> cubes) {
        backupManager.restoreFacts(this, cubes);
    }

    public void restoreFactsContent() {
        backupManager.restoreFactsContent(this);
    }

    public void restoreIncrLoadSavePoints(List<IOlapBuilderDataTableDef> allTables) {
        backupManager.restoreIncrLoadSavePoints(this, allTables);
    }

    public void restoreCubesUnresolvedRows(@Nullable OlapUnresolvedRowsManager rowsManager, Collection<IOlapBuilderDataTableDef> factsTables) {
        backupManager.restoreCubesUnresolvedRows(this, rowsManager, factsTables);
    }

    public void restoreM2MsUnresolvedRows(@Nullable OlapUnresolvedRowsManager rowsManager, List<IOlapBuilderDataTableDef> factsTables) {
        backupManager.restoreM2MsUnresolvedRows(this, rowsManager, factsTables);
    }
}
