package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Restoring a schema from one of its backups (the latest one when no timestamp is given).
 */
public class OlapEngineRestoreSchemaParams implements IOlapEngineLoadSchemaParams {

	private final boolean inCluster;
	private final String statement;
	private final File schemaFactoryFile;
	private final String schemaName;
	@Nullable
	private final String timestamp;
	@Nullable
	private final S_RestoreMode mode;
	private final boolean forceBackupOn;
	private final int waitS;
	private final int cancelS;

	public OlapEngineRestoreSchemaParams(boolean inCluster, String statement, File schemaFactoryFile, String schemaName,
													 @Nullable String timestamp, @Nullable S_RestoreMode mode, boolean forceBackupOn,
													 int waitS, int cancelS) {
		this.inCluster = inCluster;
		this.statement = statement;
		this.schemaFactoryFile = schemaFactoryFile;
		this.schemaName = schemaName;
		this.timestamp = timestamp;
		this.mode = mode;
		this.forceBackupOn = forceBackupOn;
		this.waitS = waitS;
		this.cancelS = cancelS;
	}

	public boolean isInCluster() {
		return inCluster;
	}

	public String getStatement() {
		return statement;
	}

	public File getSchemaFactoryFile() {
		return schemaFactoryFile;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public int getWaitS() {
		return waitS;
	}

	public int getCancelS() {
		return cancelS;
	}

	/**
	 * A restore never reads or writes offline snapshots, so the mode is always OFF and no snapshot
	 * is named.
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

	/**
	 * A backup is forced only when asked for, and continuing a backup after an error is never
	 * allowed here.
	 */
	@Override
	public boolean isForceBackupOn() {
		return forceBackupOn;
	}

	@Override
	public boolean isContinueBackupOnError() {
		return false;
	}

	@Override
	public boolean isKeepMdxResultCache() {
		return false;
	}

	/**
	 * Always true, which tells a restore apart from a plain load or unload of the schema.
	 */
	@Override
	public boolean isRestoreActivated() {
		return true;
	}

	/**
	 * May be null, like the timestamp; both are passed through as given.
	 */
	@Nullable
	@Override
	public S_RestoreMode getRestoringMode() {
		return mode;
	}

	@Nullable
	@Override
	public String getRestoreTimestamp() {
		return timestamp;
	}
}
