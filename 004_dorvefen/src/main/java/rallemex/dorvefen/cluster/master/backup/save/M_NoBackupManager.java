/*
 * Implements the backup contract for the case where backup is not available. Lookups answer with
 * null, false or empty results, save and restore hooks do nothing, and the table reader passes
 * through unchanged. The calls that would start real work report it instead: createBackupContext
 * logs an error and returns null, while getSchemaFactoryFileForRestore and onRestoreStarted throw
 * an OlapBuilderErrorException with IO_ERROR. The only state is three final fields set in the
 * constructor, and setupOnError changes nothing but the wording of those log lines and exception
 * messages.
 */
package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSupplier;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupDetailUI;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupInfo;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupInfoUI;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class M_NoBackupManager implements M_BackupManager {

	private final CdVFileSystem vfs;
	private final OlapEngineBackupConfiguration configuration;
	/**
	 * When true, log lines gain the suffix " [setup error]" and the two throwing methods say
	 * "[setup on error]" instead of "[not licensed]"; no return value depends on it.
	 */
	private final boolean setupOnError;

	/**
	 * Stores its arguments as given; getVfs and getConfiguration return them directly, so callers
	 * still reach the file system and configuration while backup is off.
	 */
	public M_NoBackupManager(CdVFileSystem vfs, OlapEngineBackupConfiguration configuration, boolean setupOnError) {
		this.vfs = vfs;
		this.configuration = configuration;
		this.setupOnError = setupOnError;
	}

	@Override
	public CdVFileSystem getVfs() {
		return this.vfs;
	}
	@Override
	public OlapEngineBackupConfiguration getConfiguration() {
		return this.configuration;
	}
	@Override
	public void shutdownNow() {
		/*nothing*/
	}
	@Nullable
	@Override
	public String getLatestValidBackup(String schemaName) {
		// No backups exist here, so every schema reports null and callers' null checks take the
		// no-backup path.
		return null;
	}
	@Override
	public List<M_BackupInfo> getBackupInfos(@Nullable String schemaName) {
		// Returns the same empty immutable list for any schemaName, including null, so callers
		// must not add to it.
		return Collections.emptyList();
	}
	@Override
	public void forEachBackupName(Consumer<String> onBackupName) {
		/*nothing*/
	}
	@Override
	public void forEachBackupInfoUI(Consumer<M_BackupInfoUI> onBackupInfoUI) {
		/*nothing*/
	}
	@Override
	public M_BackupDetailUI getBackupDetailUI(String schemaName, String backupName) {
		// Returns null although this override omits @Nullable; the interface method it implements
		// is marked nullable.
		return null;
	}
	@Nullable
	@Override
	public OlapFile getBackupFactoryFile(String schemaName, String backupName) {
		return null;
	}
	@Override
	public boolean deleteBackup(String schemaName, String backupName) {
		return false;
	}
	@Override
	public M_DeleteBackupInfos deleteBackups(String schemaName, String latestBackupName) {
		// A new M_DeleteBackupInfos is returned on each call rather than null, so callers can read
		// it without a null check.
		return new M_DeleteBackupInfos();
	}
	@Nullable
	@Override
	public File exportBackup(String schemaName, String backupName) throws IOException {
		// Returns null and writes no file; the @Nullable on this override tells callers to check.
		return null;
	}
	@Override
	public void importBackup(String schemaName, CdVFileSupplier<InputStream> inputStream) throws IOException {
		/*nothing*/
	}

	@Override
	public void deletePrevBackups(M_BackupContext backupContext, String backupDir, String latestBackupName) throws IOException {
		/*nothing*/
	}

	@Override
	public boolean isBackupWithPartitionHistory(String backupDir, String backupName) {
		return false;
	}

	@Nullable
	@Override
	public M_BackupContext createBackupContext(OlapBuilderContext context) {
		// Logged at error level on every request. For example, with setupOnError true the line
		// reads "[backup] backup not enabled [setup error]", and with false just "[backup] backup
		// not enabled". The null result is what callers of this nullable method must test for.
		OlapLoggers.BACKUP.error("[backup] backup not enabled" + (this.setupOnError ? " [setup error]" : ""));
		return null;
	}

	@Nullable
	@Override
	public M_BackupContext createBackupContext(OlapBuilderContext context, File drillToRestore, S_BackupMode backupMode, IOlapEngineLoadSchemaParams loadParams) {
		OlapLoggers.BACKUP.error("[backup] backup not enabled" + (this.setupOnError ? " [setup error]" : ""));
		return null;
	}

	@Override
	public IOlapBuilderTableRowReader decorateTableReaderForSave(M_BackupContext backupContext, IOlapBuilderTableRowReader tableReader) {
		// Returns the very reader it was given, so rows reach the build exactly as read and
		// nothing is recorded for a backup.
		return tableReader;
	}

	@Override
	public void setupUnloadPartitionForSave(M_BackupContext backupContext, M_FactsLocalMeasureGroupManager measureGroupManager, M_FactsLocalPartition partition) {
		/*nothing*/
	}

	@Override
	public void setupPartitionForSave(M_BackupContext backupContext, M_FactsLocalMeasureGroupManager measureGroupManager, M_FactsLocalPartition partition) {
		/*nothing*/
	}

	@Override
	public void saveMany2Many(M_BackupContext backupContext) {
		/*nothing*/
	}

	@Override
	public void saveBridges(M_BackupContext backupContext) {
		/*nothing*/
	}

	@Override
	public void saveIncrLoadSavePoints(M_BackupContext backupContext) {
		/*nothing*/
	}

	@Override
	public void saveCubesUnresolvedRows(M_BackupContext backupContext) {
		/*nothing*/
	}

	@Override
	public void saveM2MsUnresolvedRows(M_BackupContext backupContext) {
		/*nothing*/
	}

	@Override
	public void onBackupFinally(M_BackupContext backupContext, OlapSchema schema, String backupDir, boolean finalResult) {
		/*nothing*/
	}

	@Override
	public void backupScript(OlapSchema schema, String script) {
		/*nothing*/
	}

	@Override
	public File getSchemaFactoryFileForRestore(String schemaName, String timeStamp) {
		// OlapBuilderErrorException must be unchecked, since this method declares no throws
		// clause. The message names the reason: "[setup on error]" when setupOnError is true,
		// otherwise "[not licensed]".
		if (this.setupOnError) {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "backup not available [setup on error]");
		}
		throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "backup not available [not licensed]");
	}

	@Override
	public M_RestoreContext onRestoreStarted(OlapBuilderContext context, @Nullable File drillToRestore, @Nullable S_RestoreMode restoreMode, S_BackupMode backupMode, String backupTimestamp) {
		if (this.setupOnError) {
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "backup not available [setup on error]");
		}
		throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "backup not available [not licensed]");
	}

	@Override
	public void restoreMany2Many(M_RestoreContext restoreContext) {
		/*nothing*/
	}

	@Override
	public void restoreBridges(M_RestoreContext restoreContext) {
		/*nothing*/
	}

	@Override
	public void restoreFacts(M_RestoreContext restoreContext, @Nullable List<OlapRegularCube> regularCubes) {
		/*nothing*/
	}

	@Override
	public void restoreFactsContent(M_RestoreContext restoreContext) {
		/*nothing*/
	}

	@Override
	public void restoreIncrLoadSavePoints(M_RestoreContext restoreContext, List<IOlapBuilderDataTableDef> allTables) {
		/*nothing*/
	}

	@Override
	public void restoreCubesUnresolvedRows(M_RestoreContext restoreContext, @Nullable OlapUnresolvedRowsManager rowsManager, Collection<IOlapBuilderDataTableDef> factsTables) {
		/*nothing*/
	}

	@Override
	public void restoreM2MsUnresolvedRows(M_RestoreContext restoreContext, @Nullable OlapUnresolvedRowsManager rowsManager, List<IOlapBuilderDataTableDef> factsTables) {
		/*nothing*/
	}

	@Override
	public File[] restoreActivities(OlapSchema schema) {
		// Returns a zero-length array rather than null, so a caller looping over the result runs
		// no iterations.
		return new File[0];
	}
}
