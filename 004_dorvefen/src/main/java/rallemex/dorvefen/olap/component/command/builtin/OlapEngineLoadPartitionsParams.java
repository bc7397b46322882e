package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Loading partitions of the tables of a data source of a loaded schema.
 */
public class OlapEngineLoadPartitionsParams implements IOlapEngineLoadSchemaParams {

	private final String statement;
	private final String schemaName;
	private final String dataSourceName;
	private final List<OlapEngineLoadTablePartitionsParams> tablesPartitions;
	private final int waitS;
	private final int cancelS;
	private final boolean continueBackupOnError;

	public OlapEngineLoadPartitionsParams(String statement, String schemaName, String dataSourceName, List<OlapEngineLoadTablePartitionsParams> tablesPartitions, int waitS, int cancelS, boolean continueBackupOnError) {
		this.statement = statement;
		this.schemaName = schemaName;
		this.dataSourceName = dataSourceName;
		// The list is stored as given, not copied.
		this.tablesPartitions = tablesPartitions;
		this.waitS = waitS;
		this.cancelS = cancelS;
		this.continueBackupOnError = continueBackupOnError;
	}

	public String getStatement() {
		return statement;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public List<OlapEngineLoadTablePartitionsParams> getTablesPartitions() {
		return tablesPartitions;
	}

	public int getWaitS() {
		return waitS;
	}

	public int getCancelS() {
		return cancelS;
	}

	/**
	 * Offline mode, forced backup, result cache and restore are fixed off. Only continuing the
	 * backup after an error comes from the command.
	 */
	@Override
	public OlapEngineOfflineMode getOfflineMode() {
		return OlapEngineOfflineMode.OFF;
	}

	@Nullable
	@Override
	public String getOfflineSnapshot() {
		return null;
	}

	@Override
	public boolean isForceBackupOn() {
		return false;
	}

	@Override
	public boolean isContinueBackupOnError() {
		return continueBackupOnError;
	}

	@Override
	public boolean isKeepMdxResultCache() {
		return false;
	}

	@Override
	public boolean isRestoreActivated() {
		return false;
	}

	@Nullable
	@Override
	public S_RestoreMode getRestoringMode() {
		return null;
	}

	@Nullable
	@Override
	public String getRestoreTimestamp() {
		return null;
	}
}
