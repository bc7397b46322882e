package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;

import org.jetbrains.annotations.Nullable;

/**
 * The options of a command building a schema (or a part of it): offline snapshots, backups and
 * restore.
 */
public interface IOlapEngineLoadSchemaParams {

	OlapEngineOfflineMode getOfflineMode();

	/**
	 * The offline snapshot read from (READ mode).
	 */
	@Nullable
	String getOfflineSnapshot();

	boolean isForceBackupOn();

	boolean isContinueBackupOnError();

	boolean isKeepMdxResultCache();

	/**
	 * True when the schema is built from a backup instead of the data sources.
	 */
	boolean isRestoreActivated();

	/**
	 * Null in all the implementations shown, each of which reports restore as not activated.
	 */
	@Nullable
	S_RestoreMode getRestoringMode();

	/**
	 * The backup restored (null for the latest one).
	 */
	@Nullable
	String getRestoreTimestamp();
}
