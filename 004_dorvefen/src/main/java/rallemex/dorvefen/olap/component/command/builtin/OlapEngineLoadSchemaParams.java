package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Loading a whole schema from its definition file: how long to wait for a running load of the
 * schema and when to cancel (seconds, -1 for the default), and the offline and backup options.
 */
public class OlapEngineLoadSchemaParams implements IOlapEngineLoadSchemaParams {

	@Nullable
	private final File schemaFactoryFile;
	private final boolean fromCommand;
	private final int waitS;
	private final int cancelS;
	private final OlapEngineOfflineMode offlineMode;
	@Nullable
	private final String offlineSnapshot;
	private final boolean forceBackupOn;
	private final boolean keepMdxResultCache;

	public OlapEngineLoadSchemaParams(@Nullable File schemaFactoryFile, boolean fromCommand, int waitS, int cancelS,
												 OlapEngineOfflineMode offlineMode, @Nullable String offlineSnapshot, boolean forceBackupOn) {
		// Without the last flag the MDX result cache is not kept.
		this(schemaFactoryFile, fromCommand, waitS, cancelS, offlineMode, offlineSnapshot, forceBackupOn, false);
	}

	public OlapEngineLoadSchemaParams(@Nullable File schemaFactoryFile, boolean fromCommand, int waitS, int cancelS,
												 OlapEngineOfflineMode offlineMode, @Nullable String offlineSnapshot, boolean forceBackupOn,
												 boolean keepMdxResultCache) {
		this.schemaFactoryFile = schemaFactoryFile;
		this.fromCommand = fromCommand;
		this.waitS = waitS;
		this.cancelS = cancelS;
		this.offlineMode = offlineMode;
		this.offlineSnapshot = offlineSnapshot;
		this.forceBackupOn = forceBackupOn;
		this.keepMdxResultCache = keepMdxResultCache;
	}

	@Nullable
	public File getSchemaFactoryFile() {
		return schemaFactoryFile;
	}

	public int getWaitS() {
		return waitS;
	}

	public int getCancelS() {
		return cancelS;
	}

	@Override
	public OlapEngineOfflineMode getOfflineMode() {
		return offlineMode;
	}

	@Nullable
	@Override
	public String getOfflineSnapshot() {
		return offlineSnapshot;
	}

	@Override
	public boolean isForceBackupOn() {
		return forceBackupOn;
	}

	/**
	 * A full schema load never continues a backup after an error and never restores: the restore
	 * getters below are fixed to false and null.
	 */
	@Override
	public boolean isContinueBackupOnError() {
		return false;
	}

	@Override
	public boolean isKeepMdxResultCache() {
		return keepMdxResultCache;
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
