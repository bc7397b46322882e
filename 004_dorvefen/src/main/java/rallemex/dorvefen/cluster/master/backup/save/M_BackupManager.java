/*
 * Declares the contract a master node uses to manage schema backups. It covers browsing, deleting,
 * exporting and importing stored backups, hooks called while a schema build saves its data, and
 * steps that read a backup back during restore. The save-side methods take the M_BackupContext
 * that createBackupContext returns. The restore-side methods take the M_RestoreContext that
 * onRestoreStarted returns, so each family shares one context object across its calls. Several
 * lookups are nullable, so callers must cope with getting no backup name, no detail, no file or no
 * context.
 */
package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSupplier;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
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
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public interface M_BackupManager {
	CdVFileSystem getVfs();
	OlapEngineBackupConfiguration getConfiguration();

	void shutdownNow();

	/**
	 * Nullable, so a schema without a usable backup can yield null instead of a name, and callers
	 * check before using it.
	 */
	@Nullable
	String getLatestValidBackup(String schemaName);
	/**
	 * schemaName is nullable here, unlike the other schema-keyed methods, and the result is a list
	 * rather than a single entry.
	 */
	List<M_BackupInfo> getBackupInfos(@Nullable String schemaName);
	void forEachBackupName(Consumer<String> onBackupName);
	void forEachBackupInfoUI(Consumer<M_BackupInfoUI> onBackupInfoUI);
	/**
	 * Both lookups are nullable and are keyed by the same pair of schema name and backup name that
	 * deleteBackup and exportBackup take.
	 */
	@Nullable
	M_BackupDetailUI getBackupDetailUI(String schemaName, String backupName);
	@Nullable
	OlapFile getBackupFactoryFile(String schemaName, String backupName);
	boolean deleteBackup(String schemaName, String backupName);
	/**
	 * Unlike deleteBackup, which reports a boolean for one named backup, this takes a
	 * latestBackupName and returns an M_DeleteBackupInfos object.
	 */
	M_DeleteBackupInfos deleteBackups(String schemaName, String latestBackupName);
	File exportBackup(String schemaName, String backupName) throws IOException;
	void importBackup(String schemaName, CdVFileSupplier<InputStream> inputStream) throws IOException;

	void deletePrevBackups(M_BackupContext backupContext, String backupDir, String backupName) throws IOException;
	boolean isBackupWithPartitionHistory(String backupDir, String backupName);
	/**
	 * Both overloads are nullable, so callers test the result before handing it to the save hooks
	 * below, which all take a non-null-annotated context.
	 */
	@Nullable
	M_BackupContext createBackupContext(OlapBuilderContext context);


	@Nullable
	M_BackupContext createBackupContext(OlapBuilderContext context, File drillToRestore, S_BackupMode backupMode, IOlapEngineLoadSchemaParams loadParams);

	/**
	 * The build continues with the returned reader in place of the given one; an implementation
	 * may hand back the same reader.
	 */
	IOlapBuilderTableRowReader decorateTableReaderForSave(M_BackupContext backupContext, IOlapBuilderTableRowReader tableReader);
	void setupUnloadPartitionForSave(M_BackupContext backupContext, M_FactsLocalMeasureGroupManager measureGroupManager, M_FactsLocalPartition partition);
	void setupPartitionForSave(M_BackupContext backupContext, M_FactsLocalMeasureGroupManager measureGroupManager, M_FactsLocalPartition partition);

	void saveMany2Many(M_BackupContext backupContext);
	void saveBridges(M_BackupContext backupContext);
	void saveIncrLoadSavePoints(M_BackupContext backupContext);
	void saveCubesUnresolvedRows(M_BackupContext backupContext);
	void saveM2MsUnresolvedRows(M_BackupContext backupContext);

	/**
	 * Receives the overall outcome as finalResult together with the schema and backup directory,
	 * so an implementation can act whether the save succeeded or failed.
	 */
	void onBackupFinally(M_BackupContext backupContext, OlapSchema schema, String backupDir, boolean finalResult);
	void backupScript(OlapSchema schema, String script);
	File getSchemaFactoryFileForRestore(String schemaName, String timeStamp);

	/**
	 * Declares IOException and accepts a nullable drillToRestore and restoreMode; the returned
	 * context is the one that restoreMany2Many through restoreM2MsUnresolvedRows receive.
	 */
	M_RestoreContext onRestoreStarted(OlapBuilderContext context, @Nullable File drillToRestore, @Nullable S_RestoreMode restoreMode, S_BackupMode backupMode, String backupTimestamp) throws IOException;
	void restoreMany2Many(M_RestoreContext restoreContext);
	void restoreBridges(M_RestoreContext restoreContext);
	void restoreFacts(M_RestoreContext restoreContext, @Nullable List<OlapRegularCube> cubes);
	void restoreFactsContent(M_RestoreContext restoreContext);
	void restoreIncrLoadSavePoints(M_RestoreContext restoreContext, List<IOlapBuilderDataTableDef> allTables);
	void restoreCubesUnresolvedRows(M_RestoreContext restoreContext, @Nullable OlapUnresolvedRowsManager rowsManager, Collection<IOlapBuilderDataTableDef> factsTables);
	void restoreM2MsUnresolvedRows(M_RestoreContext restoreContext, @Nullable OlapUnresolvedRowsManager rowsManager, List<IOlapBuilderDataTableDef> factsTables);
	/**
	 * Takes only the schema, not a restore context, and returns an array of files.
	 */
	File[] restoreActivities(OlapSchema schema);
}
