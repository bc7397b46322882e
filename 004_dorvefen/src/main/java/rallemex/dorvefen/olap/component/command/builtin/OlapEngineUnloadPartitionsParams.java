package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Removing partitions of a table of a loaded schema (a list of partitions, or a range).
 */
public class OlapEngineUnloadPartitionsParams implements IOlapEngineLoadSchemaParams {

	private final String statement;
	private final String schemaName;
	private final String dataSourceName;
	private final String dataTableName;
	/**
	 * When set, the partitions list holds the two bounds of a range rather than the names of the
	 * partitions to remove.
	 */
	private final boolean partitionsAsRange;
	private final List<String> partitions;
	private final int waitS;
	private final int cancelS;

	public OlapEngineUnloadPartitionsParams(String statement, String schemaName, String dataSourceName, String dataTableName, boolean partitionsAsRange, List<String> partitions, int waitS, int cancelS) {
		this.statement = statement;
		this.schemaName = schemaName;
		this.dataSourceName = dataSourceName;
		this.dataTableName = dataTableName;
		this.partitionsAsRange = partitionsAsRange;
		this.partitions = partitions;
		this.waitS = waitS;
		this.cancelS = cancelS;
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

	public String getDataTableName() {
		return dataTableName;
	}

	public boolean isPartitionsAsRange() {
		return partitionsAsRange;
	}

	public List<String> getPartitions() {
		return partitions;
	}

	public int getWaitS() {
		return waitS;
	}

	public int getCancelS() {
		return cancelS;
	}

	/**
	 * An unload uses no offline snapshot, forces no backup, keeps no MDX result cache and restores
	 * nothing, so every load option below is off or null.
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
		return false;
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
