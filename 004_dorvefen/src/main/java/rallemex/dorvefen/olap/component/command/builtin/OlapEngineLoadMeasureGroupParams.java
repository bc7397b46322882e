package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.dorvefen.builder.OlapBuilderLoadMeasureGroupContext;
import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.apache.log4j.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Loading (again) the facts of one measure group of a loaded schema.
 */
public class OlapEngineLoadMeasureGroupParams implements IOlapEngineLoadEntityParams<OlapBuilderLoadMeasureGroupContext> {

	private final String statement;
	private final String schemaName;
	private final String cubeName;
	private final String measureGroupName;
	private final int waitS;
	private final int cancelS;

	public OlapEngineLoadMeasureGroupParams(String statement, String schemaName, String cubeName, String measureGroupName, int waitS, int cancelS) {
		this.statement = statement;
		this.schemaName = schemaName;
		this.cubeName = cubeName;
		this.measureGroupName = measureGroupName;
		this.waitS = waitS;
		this.cancelS = cancelS;
	}

	@Override
	public OlapBuilderLoadMeasureGroupContext createLoadEntityContext(OlapSchema loadedSchema, Logger schemaLogger) {
		// Only the schema, the statement and the logger reach the context. The cube, measure
		// group, wait and cancel values are not passed to it.
		return new OlapBuilderLoadMeasureGroupContext(loadedSchema, statement, schemaLogger);
	}

	@Override
	public String getStatement() {
		return statement;
	}

	@Override
	public String getSchemaName() {
		return schemaName;
	}

	public String getCubeName() {
		return cubeName;
	}

	public String getMeasureGroupName() {
		return measureGroupName;
	}

	public int getWaitS() {
		return waitS;
	}

	public int getCancelS() {
		return cancelS;
	}

	/**
	 * Reloading a measure group never goes offline, never forces or continues a backup, never
	 * restores and does not keep the MDX result cache. All of these are fixed off.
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
