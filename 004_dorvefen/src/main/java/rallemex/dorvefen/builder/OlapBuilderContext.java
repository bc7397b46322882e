/*
 * Holds the state of one schema build request (full load, incremental load, partition load or
 * unload, measure group load) and hands it to the builder steps. The constructor works from the
 * mode, the incremental-load phase and the schema to choose the base/no-base mapper, the save
 * points, an unresolved-rows manager, the offline helpers, the cache table helper, the restore and
 * backup contexts and the cluster context reference. Most later methods pass events on to
 * whichever of these exist and do nothing when one is null. Restore is set up before backup, and
 * backup is created only when no restore context exists. Per-thread member resolver caches are
 * built lazily for each facts manager and released in onFactsProcessingCompleted. The lifecycle
 * calls run in the order onBuildStarted, onSchemaProcessingCompleted, onSchemaProcessingDone, then
 * onSchemaCompletedPhaseII.
 */
package rallemex.dorvefen.builder;

import rallemex.common.collection.CdAction;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskExecutor;
import rallemex.dorvefen.builder.executor.rowreading.OlapBuilderTableRowReadingTaskExecutor;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.dorvefen.builder.model.builders.facts.cache.N_FactPageMembers;
import rallemex.dorvefen.builder.model.builders.facts.cache.N_FactPageResolvedMembersCache;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.offline.read.OlapBuilderOfflineReadHelper;
import rallemex.dorvefen.builder.offline.write.OlapBuilderOfflineWriteHelper;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestorePartitionManager;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupContext;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManager;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextInitData;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_HollowUpdate;
import rallemex.dorvefen.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.context.IOlapContextLoggers;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapDefaultNamesContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.hierarchy.OlapMultiLevelHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.member.OlapRegularMember;
import rallemex.dorvefen.olap.facts.OlapFactCubeManager;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadPhase;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadSavePoints;
import rallemex.dorvefen.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFullLoadStats;
import rallemex.dorvefen.request.log.OlapRequestId;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Nearly every field is final, so whether this build can back up, restore, work offline or track
 * incremental loads is fixed once the constructor returns; the mutable parts are the save points
 * reference, the fact-processing flag, the row number, the hollow remapping and the resolver cache
 * maps.
 */
@SuppressWarnings("all")
public class OlapBuilderContext implements IOlapBuilderContext {

	public static final int MAGIC_COUNT = 16;

	/**
	 * Supplies the loggers, executors, licence checks, cluster, file cleaner and progress
	 * listeners; the event-forwarding methods below still test it for null before using it.
	 */
	private final OlapEngineRequestContext requestContext;
	private final IOlapContextLoggers loggers;
	private final OlapBuilderContextMode mode;
	/**
	 * Copied from the load parameters; read through isIncrLoadWithMdxResultCache, which decides
	 * whether setupRebuildMdxResultCacheInfos reaches the request context.
	 */
	private final boolean keepMdxResultCache;
	private final boolean continueBackupOnError;
	@Nullable
	private final S_BuildSchemaContextRef clusterContextRef;
	@Nullable
	private final OlapSchema schema;
	/**
	 * Set to the nil helper when save points exist and their phase is not FULL_LOAD, otherwise to
	 * the regular helper; its cleanupTableCache runs in onSchemaProcessingDone whether or not the
	 * build succeeded.
	 */
	private final OlapBuilderCacheTableHelper cacheTableHelper;
	/**
	 * Never null: a missing offline mode in the parameters becomes OFF.
	 */
	private final OlapEngineOfflineMode offlineMode;
	@Nullable
	private final OlapBuilderOfflineWriteHelper offlineWriteHelper;
	@Nullable
	private final OlapBuilderOfflineReadHelper offlineReadHelper;
	@Nullable
	private final OlapBuilderBaseToNoBaseMapper baseNoBaseMapper;
	/**
	 * When false, onSchemaProcessingCompleted clears the mapper and the schema's many-to-many and
	 * bridge data.
	 */
	private final boolean keepBaseNoBaseMapper;
	@Nullable("LOAD_PARTITIONS only")
	private final IncrLoadPhase incrLoadPhase;
	/**
	 * Worked out once. For example, phase LOADING_DATA with debug enabled on the incremental rows
	 * logger gives true, while phase FULL_LOAD or a null phase gives false whatever the logger
	 * level.
	 */
	private final boolean incrLoadLogRows;
	@Nullable
	private final OlapUnresolvedRowsManager unresolvedRows;
	@Nullable
	private final M_BackupContext backupContext;
	@Nullable
	private final M_RestoreContext restoreContext;
	/**
	 * Filled by onRemoveHollow during incremental loads and read by forEachHollowPair to build the
	 * hollow update sent to the cluster; it is a plain HashMap with no locking.
	 */
	private final Map<OlapMember, OlapMember> hollowRemapping = new HashMap<>();

	/**
	 * Two levels: facts manager, then thread, then that thread's resolver cache. The outer entry
	 * is created under a lock on first use and removed in onFactsProcessingCompleted.
	 */
	private final Map<OlapFactMeasureGroupBaseManager, Map<Thread, N_FactPageResolvedMembersCache<OlapMember[]>>> resolverCachesRP = new ConcurrentHashMap<>();
	/**
	 * The same two-level layout as the map above, for caches holding N_FactPageMembers instead of
	 * member arrays.
	 */
	private final Map<OlapFactMeasureGroupBaseManager, Map<Thread, N_FactPageResolvedMembersCache<N_FactPageMembers>>> resolverCachesBP = new ConcurrentHashMap<>();

	@Nullable
	private final OlapSchemaFullLoadStats stats;

	/**
	 * Do not create, clear or set to null !
	 * This is a shared data with the schema object
	 * !
	 */
	private IncrLoadSavePoints incrLoadSavePoints;
	/**
	 * MT
	 */
	private volatile boolean forFactProcessing;
	/**
	 * A concurrent map because it can be filled from several threads;
	 * setRequestedTablePartitionKeys keeps the first list stored for each tabular definition.
	 */
	private final Map<IOlapBuilderTabularDataDef, List<IOlapBuilderTablePartitionKey>> requestedTablePartitionKeys = new ConcurrentHashMap<>();

	/**
	 * -1 until setProcessingRowNumber is called; a plain int with no synchronization.
	 */
	private int processingRowNumber = -1;

	/**
	 * Steps run in a fixed order. The mode-specific branch fixes the save points, mapper and
	 * unresolved-rows manager, then the offline helpers and cache helper test the save points'
	 * phase. Restore comes before backup because setupBackupContext reads this.restoreContext. The
	 * cluster reference is built from both contexts, and the stats come last.
	 */
	public OlapBuilderContext(
			OlapEngineRequestContext requestContext,
			IOlapEngineLoadSchemaParams params,
			OlapBuilderContextMode mode,
			@Nullable IncrLoadPhase incrLoadPhase,
			@Nullable OlapSchema schema
	) {
		this.requestContext = requestContext;
		this.loggers = requestContext.getLoggers();
		this.mode = mode;
		this.keepMdxResultCache = params.isKeepMdxResultCache();
		this.continueBackupOnError = params.isContinueBackupOnError();
		this.schema = schema;
		this.incrLoadPhase = incrLoadPhase;
		this.incrLoadLogRows = incrLoadPhase != null && incrLoadPhase != IncrLoadPhase.FULL_LOAD && OlapLoggers.BUILDER_INCR_LOAD_ROWS.isDebugEnabled();
		if (schema != null) {
			// Unloading needs a null phase; its mapper is fresh and is discarded at the end, and
			// no save points or unresolved-rows manager are used.
			if (OlapBuilderContextMode.UNLOAD_PARTITIONS == mode) {
				if (incrLoadPhase != null)
					throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] incr-load phase [" + incrLoadPhase + "]");
				this.incrLoadSavePoints = null;
				this.baseNoBaseMapper = new OlapBuilderBaseToNoBaseMapper();
				this.keepBaseNoBaseMapper = false;
				this.unresolvedRows = null;
			} else if (OlapBuilderContextMode.LOAD_PARTITIONS == mode || OlapBuilderContextMode.LOAD_MEASURE_GROUPS == mode) {
				// Partition and measure group loads need a null phase and a schema that already
				// has incremental-load state, whose mapper they reuse; a schema with none fails
				// with LOAD_PARTITIONS_MISSING_INCR_LOAD.
				if (incrLoadPhase != null)
					throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] incr-load phase [" + incrLoadPhase + "]");
				if (schema.getIncrementalLoad() == null)
					throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_PARTITIONS_MISSING_INCR_LOAD);
				this.baseNoBaseMapper = schema.getIncrementalLoad().getBaseMapper();
				this.keepBaseNoBaseMapper = true;
				OlapUnresolvedRowsManager uRows = schema.getUnresolvedRowsManager();
				this.unresolvedRows =
						new OlapUnresolvedRowsManager(
								uRows.getSchemaName(),
								uRows.getMaxRowCount()
						);
			} else if (OlapBuilderContextMode.FULL_LOAD == mode || OlapBuilderContextMode.INCR_LOAD == mode) {
				// Full and incremental loads need a phase other than BUILDING_SCHEMA.
				if (incrLoadPhase == null || incrLoadPhase == IncrLoadPhase.BUILDING_SCHEMA)
					throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] incr-load phase [" + incrLoadPhase + "]");
				// The schema's own save points object, which may be null; when it is present its
				// mapper is reused and kept after the build.
				this.incrLoadSavePoints = schema.getIncrementalLoad();
				if (this.incrLoadSavePoints != null) {
					this.baseNoBaseMapper = incrLoadSavePoints.getBaseMapper();
					this.keepBaseNoBaseMapper = true;
					this.incrLoadSavePoints.debugMarkers(loggers.incrLoad(), "load started");
				} else {
					this.baseNoBaseMapper = new OlapBuilderBaseToNoBaseMapper();
					this.keepBaseNoBaseMapper = false;
				}
				// Only the FULL_LOAD and LOADING_DATA phases are pushed into the save points; any
				// other phase leaves the phase already stored there unchanged.
				if ((incrLoadPhase == IncrLoadPhase.FULL_LOAD || incrLoadPhase == IncrLoadPhase.LOADING_DATA) && this.incrLoadSavePoints != null) {
					this.incrLoadSavePoints.setPhase(incrLoadPhase);
				}
				this.unresolvedRows = null;
			} else {
				throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] building mode [" + mode + "]");
			}
		} else {
			// With no schema everything is fresh or null: no save points, a throwaway mapper, no
			// unresolved-rows manager.
			this.incrLoadSavePoints = null;
			this.baseNoBaseMapper = new OlapBuilderBaseToNoBaseMapper();
			this.keepBaseNoBaseMapper = false;
			this.unresolvedRows = null;
		}
		this.offlineMode = params.getOfflineMode() == null ? OlapEngineOfflineMode.OFF : params.getOfflineMode();
		// Calls incrLoadPhase(), which reads the save points' phase that the branch above may have
		// just set. Example: INCR_LOAD mode with phase LOADING_DATA and save points present gives
		// LOADING_DATA, so neither offline helper is created; FULL_LOAD mode with phase FULL_LOAD
		// creates them according to the offline mode.
		if (incrLoadSavePoints != null && incrLoadPhase() != IncrLoadPhase.FULL_LOAD) {
			this.offlineWriteHelper = null;
			this.offlineReadHelper = null;
		} else {
			this.offlineWriteHelper = offlineMode.isWriteActive() ? new OlapBuilderOfflineWriteHelper(this, params) : null;
			this.offlineReadHelper = offlineMode.isReadActive() ? new OlapBuilderOfflineReadHelper(this, params) : null;
		}
		// The same test as above chooses between the nil and the regular cache table helper.
		if (incrLoadSavePoints != null && incrLoadPhase() != IncrLoadPhase.FULL_LOAD) {
			this.cacheTableHelper = new OlapBuilderNilCacheTableHelper();
		} else {
			this.cacheTableHelper = new OlapBuilderRegularCacheTableHelper(this);
		}
		// Has to run first: the backup setup below reads the restoreContext field and is skipped
		// when it is set.
		this.restoreContext = setupRestoreContext(requestContext, params, mode, schema);
		this.backupContext = setupBackupContext(requestContext, params, mode, schema);
		OlapRuntimeContext runtimeContext = requestContext.asRuntimeContext();
		// UNLOAD_PARTITIONS is left out here, and setupClusterContextKind would throw for it.
		if (schema != null && mode != OlapBuilderContextMode.UNLOAD_PARTITIONS) {
			this.clusterContextRef = new S_BuildSchemaContextRef(
					requestContext.getRequestClientUUID(),
					setupClusterContextKind(mode, schema),
					schema,
					this.backupContext,
					this.restoreContext,
					runtimeContext
			);
		} else {
			this.clusterContextRef = null;
		}
		// The request properties are passed to the stats object, which is created only for full
		// loads.
		if (this.mode == OlapBuilderContextMode.FULL_LOAD) {
			stats = new OlapSchemaFullLoadStats(requestContext.getOlapEngineProperties());
		} else {
			stats = null;
		}
	}

	/**
	 * Returns null unless there is a schema, restore is activated in the parameters and backup is
	 * licensed. Each partition, measure group or incremental mode maps to the S_BackupMode of the
	 * same name and reads from the schema's backup directory. Any other mode is treated as a full
	 * load, which starts without a directory and then gives the restored directory to the schema.
	 */
	@Nullable
	private M_RestoreContext setupRestoreContext(
			OlapEngineRequestContext requestContext,
			IOlapEngineLoadSchemaParams params,
			OlapBuilderContextMode mode,
			@Nullable OlapSchema schema
	) {
		M_RestoreContext restoreContext;
		if (schema != null && params.isRestoreActivated() && requestContext.isBackupLicensed()) {
			try {
				M_BackupManager backupManager = requestContext.getOrCreateBackupManager();
				if (OlapBuilderContextMode.UNLOAD_PARTITIONS == mode) {
					restoreContext =
							backupManager.onRestoreStarted(
									this,
									schema.getBackupDir(),
									params.getRestoringMode(),
									S_BackupMode.UNLOAD_PARTITIONS,
									params.getRestoreTimestamp()
							);
				} else if (OlapBuilderContextMode.LOAD_PARTITIONS == mode) {
					restoreContext =
							backupManager.onRestoreStarted(
									this,
									schema.getBackupDir(),
									params.getRestoringMode(),
									S_BackupMode.LOAD_PARTITIONS,
									params.getRestoreTimestamp()
							);
				} else if (OlapBuilderContextMode.LOAD_MEASURE_GROUPS == mode) {
					restoreContext =
							backupManager.onRestoreStarted(
									this,
									schema.getBackupDir(),
									params.getRestoringMode(),
									S_BackupMode.LOAD_MEASURE_GROUPS,
									params.getRestoreTimestamp()
							);
				} else if (OlapBuilderContextMode.INCR_LOAD == mode) {
					// An incremental restore needs a schema that already has a cluster definition.
					if (!schema.hasClusterSchemaDef()) {
						throw new RuntimeException("internal error : unexpected missing cluster definition for schema [" + schema.getName() + "]");
					}
					restoreContext =
							backupManager.onRestoreStarted(
									this,
									schema.getBackupDir(),
									params.getRestoringMode(),
									S_BackupMode.INCR_LOAD,
									params.getRestoreTimestamp()
							);
				} else {
					// A full-load restore needs a schema that has no cluster definition yet; null
					// is passed as the directory and the restore context provides it.
					if (schema.hasClusterSchemaDef()) {
						throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] cluster definition");
					}
					restoreContext =
							backupManager.onRestoreStarted(
									this,
									null,
									params.getRestoringMode(),
									S_BackupMode.FULL_LOAD,
									params.getRestoreTimestamp()
							);
					// the backup directory will be finally assigned to the new schema.
					CdVFileSystem vfs = requestContext.asRuntimeContext().getVfs();
					// Built over the directory chosen by the restore context, then handed to the
					// schema together with that directory; the true flag is passed only on this
					// path, while the full-load backup path passes false.
					M_RestorePartitionManager restoringPartitionManager
							= new M_RestorePartitionManager(
							vfs,
							schema.getName(),
							params.getRestoringMode(),
							restoreContext.getDir()
					);
					schema.setBackupDir(restoreContext.getDir(), true, restoringPartitionManager);
				}
			} catch (IOException ex) {
				// An IOException from the backup manager becomes an IO_ERROR builder error that
				// names the schema and its current backup directory.
				throw new OlapBuilderErrorException(
						OlapBuilderErrorCode.IO_ERROR,
						"could not setup the restoring backup context [" + schema.getName() + "] [" + schema.getBackupDir() + "]"
				);
			}
		} else {
			restoreContext = null;
		}
		return restoreContext;
	}

	/**
	 * Returns null unless there is a schema, backup is activated, already running or forced by the
	 * parameters, the schema has not disabled backup after an earlier error, backup is licensed
	 * and no restore is active. Any RuntimeException, including the internal errors thrown below,
	 * is logged, disables backup on the schema and gives null, so the build goes on without
	 * backup.
	 */
	@Nullable
	private M_BackupContext setupBackupContext(
			OlapEngineRequestContext requestContext,
			IOlapEngineLoadSchemaParams params,
			OlapBuilderContextMode mode,
			@Nullable OlapSchema schema
	) {
		try {
			M_BackupContext backupContext;
			if (schema != null
					&& (schema.isBackupActivated() || schema.isBackuping() || params.isForceBackupOn())
					&& !schema.isBackupDisabledOnError()
					&& requestContext.isBackupLicensed()
					&& this.restoreContext == null) {
				M_BackupManager backupManager = requestContext.getOrCreateBackupManager();
				File backupDir = schema.getBackupDir();
				if (OlapBuilderContextMode.UNLOAD_PARTITIONS == mode) {
					// In the partition, measure group and incremental modes a schema with no
					// backup directory gets no backup context, and this is not reported as an
					// error.
					if (backupDir != null) {
						backupContext = backupManager.createBackupContext(this, backupDir, S_BackupMode.UNLOAD_PARTITIONS, params);
					} else {
						backupContext = null;
					}
				} else if (OlapBuilderContextMode.LOAD_PARTITIONS == mode) {
					if (backupDir != null) {
						backupContext = backupManager.createBackupContext(this, backupDir, S_BackupMode.LOAD_PARTITIONS, params);
					} else {
						backupContext = null;
					}
				} else if (OlapBuilderContextMode.LOAD_MEASURE_GROUPS == mode) {
					if (backupDir != null) {
						backupContext = backupManager.createBackupContext(this, backupDir, S_BackupMode.LOAD_MEASURE_GROUPS, params);
					} else {
						backupContext = null;
					}
				} else if (OlapBuilderContextMode.INCR_LOAD == mode) {
					if (!schema.hasClusterSchemaDef()) {
						throw new RuntimeException("internal error : unexpected missing cluster definition for schema [" + schema.getName() + "]");
					}
					if (backupDir != null) {
						backupContext = backupManager.createBackupContext(this, backupDir, S_BackupMode.INCR_LOAD, params);
					} else {
						backupContext = null;
					}
				} else {
					if (schema.hasClusterSchemaDef()) {
						throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] cluster definition");
					}
					// For a full load the manager picks the directory itself; when it returns a
					// context, that directory is set on the schema with no partition manager.
					backupContext = backupManager.createBackupContext(this);
					// the backup context will be assigned to the new schema.
					if (backupContext != null) {
						schema.setBackupDir(backupContext.getDir(), false, null);
					}
				}
			} else {
				backupContext = null;
			}
			return backupContext;
		} catch (RuntimeException ex) {
			OlapLoggers.BACKUP.error("[backup] backup could not be activated for schema [" + schema.getName() + "] mode [" + mode + "] due to an unexpected error (backup *** disabled *** for this schema)", ex);
			schema.disableBackupOnError();
			return null;
		}
	}

	/**
	 * FULL_LOAD and INCR_LOAD map one to one, and both partition-style modes map to
	 * PARTITION_LOAD; UNLOAD_PARTITIONS falls into the default branch, which the constructor
	 * avoids by not calling this for that mode.
	 */
	private static S_BuildSchemaContextKind setupClusterContextKind(OlapBuilderContextMode mode, OlapSchema schema) {
		switch (mode) {
			case FULL_LOAD:
				return S_BuildSchemaContextKind.FULL_LOAD;
			case INCR_LOAD:
				return S_BuildSchemaContextKind.INCREMENTAL_LOAD;
			case LOAD_PARTITIONS:
			case LOAD_MEASURE_GROUPS:
				return S_BuildSchemaContextKind.PARTITION_LOAD;
			default:
				throw new RuntimeException("internal error : unexpected schema [" + schema.getName() + "] building mode [" + mode + "]");
		}
	}

	public OlapBuilderContextMode getMode() {
		return mode;
	}

	@Nullable
	public OlapUnresolvedRowsManager getUnresolvedRows() {
		return unresolvedRows;
	}

	public M_LocalCluster getCluster() {
		return requestContext.getCluster();
	}

	@Nullable
	public S_BuildSchemaContextRef getClusterContextRef() {
		return clusterContextRef;
	}

	/**
	 * Does nothing without a cluster reference. Otherwise it builds the init data from the given
	 * factories and creates the build context on the local cluster. A schema with no cluster
	 * definition yet takes the definition from the init data, and for a full load each cube's fact
	 * manager then sets up its cluster information. The throw at the end is reached only if a
	 * reference exists without a schema, which the constructor does not create.
	 */
	public void createClusterContext(
			@Nullable IOlapFactListFactory factsColumnListFactory,
			@Nullable S_FactBitmapContainerFactory factsBitmapContainerFactory
	) {
		if (clusterContextRef == null) return;
		M_LocalCluster cluster = getCluster();
		S_BuildSchemaContextInitData data =
				clusterContextRef.createObjectInitData(
						factsColumnListFactory,
						factsBitmapContainerFactory
				);
		cluster.createBuildSchemaContext(data);
		if (schema != null) {
			if (!schema.hasClusterSchemaDef()) {
				S_SchemaDef schemaDef = data.getSchemaDef();
				schema.setClusterDef(schemaDef);
			}
			S_BuildSchemaContextKind kind = data.getKind();
			if (kind == S_BuildSchemaContextKind.FULL_LOAD) {
				for (OlapRegularCube cube : schema.getCubes()) {
					OlapFactCubeManager factManager = cube.getCubeFactManager();
					factManager.setupClusterInformation();
				}
			}
		} else {
			throw new RuntimeException("internal error: inconsistent build schema context setup");
		}
	}

	@Nullable
	public OlapSchemaFullLoadStats getFullLoadStats() {
		return stats;
	}

	/**
	 * The log line records whether a cluster reference exists; with no reference nothing is sent
	 * to the engine.
	 */
	public void onDimensionChanged(OlapSchema schema) {
		Logger logger = loggers.builder();
		if (logger.isInfoEnabled()) {
			logger.info("[builder] on-dimension-changed [schema:" + schema.getName() + "] [" + (clusterContextRef != null) + "]");
		}
		if (clusterContextRef != null) {
			S_IncrLoadDimensionUpdateDef incrLoadUpdate = createClusterDimensionUpdate(schema);
			M_LocalCluster cluster = getCluster();
			N_OlapEngine engine = cluster.getEngine();
			// Sends the hierarchy indices together with every hollow member pair collected so far
			// in this build.
			S_HollowUpdate hollowUpdate = createHollowUpdate();
			engine.onDimensionChanged(clusterContextRef, incrLoadUpdate, hollowUpdate);
		}
	}

	private S_HollowUpdate createHollowUpdate() {
		S_HollowUpdate update = new S_HollowUpdate();
		forEachHollowPair(update::addUpdate);
		return update;
	}

	/**
	 * Produces two parallel lists in dimension order and then hierarchy order, so entry i of both
	 * refers to the same hierarchy. Example: dimensions with two and one hierarchies give three
	 * entries in each list.
	 */
	private S_IncrLoadDimensionUpdateDef createClusterDimensionUpdate(OlapSchema schema) {
		List<Integer> hierarchyIdx = new ArrayList<>();
		List<Integer> hierarchyMaxMemberIdx = new ArrayList<>();
		List<OlapDimension> dimensions = schema.getDimensions();
		for (int ii = 0; ii < dimensions.size(); ii++) {
			OlapDimension dimension = dimensions.get(ii);
			List<OlapHierarchy> hierarchies = dimension.getHierarchies();
			int hierarchiesSize = hierarchies.size();
			for (int jj = 0; jj < hierarchiesSize; jj++) {
				OlapHierarchy hierarchy = hierarchies.get(jj);
				hierarchyIdx.add(hierarchy.getTupleDimensionalityIndex());
				hierarchyMaxMemberIdx.add(hierarchy.getMaxUniqueMemberIndex());
			}
		}
		return new S_IncrLoadDimensionUpdateDef(hierarchyIdx, hierarchyMaxMemberIdx);
	}

	/**
	 * Asks the cluster engine to activate the schema built under this reference; without a
	 * reference nothing happens.
	 */
	public void activateSchemaCluster() {
		if (clusterContextRef != null) {
			M_LocalCluster cluster = getCluster();
			N_OlapEngine engine = cluster.getEngine();
			engine.activateSchema(clusterContextRef);
		}
	}

	public OlapBuilderMetaInformationRepository getBuilderMetaInformationRepository() {
		OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
		return olapEngine.getBuilderMetaInformationRepository();
	}

	/**
	 * Changes only the save points' phase and does nothing when they are absent; the final
	 * incrLoadPhase field, and so isIncrLoad, keep the constructor's value.
	 */
	public void setIncrLoadPhase(IncrLoadPhase incrLoadPhase) {
		if (this.incrLoadSavePoints != null) {
			this.incrLoadSavePoints.setPhase(incrLoadPhase);
		}
	}

	/**
	 * Null when there are no save points; otherwise the phase currently stored in them, which may
	 * differ from the phase given to the constructor.
	 */
	@Nullable
	public IncrLoadPhase incrLoadPhase() {
		return incrLoadSavePoints == null ? null : incrLoadSavePoints.getPhase();
	}

	@Override
	public boolean isIncrLoadActive() {
		// Reflects the schema's incremental-load setting, which is separate from whether this
		// particular build runs as an incremental load.
		return schema != null && schema.isIncrLoadActive();
	}

	/**
	 * Example: constructor phase LOADING_DATA gives true, while FULL_LOAD or null gives false.
	 */
	public boolean isIncrLoad() {
		return incrLoadPhase != null && incrLoadPhase != IncrLoadPhase.FULL_LOAD;
	}

	public boolean isIncrLoadLogRows() {
		return incrLoadLogRows;
	}

	public OlapBuilderCacheTableHelper getCacheTableHelper() {
		return cacheTableHelper;
	}

	public OlapEngineRequestContext getRequestContext() {
		return requestContext;
	}

	/**
	 * The flag is volatile because reader and processing threads read it; the table read and
	 * processing events below pass it to the request context, and the backup context receives the
	 * same value.
	 */
	public void setForFactProcessing(boolean forFactProcessing) {
		this.forFactProcessing = forFactProcessing;
		if (backupContext != null) backupContext.setFactProcessing(forFactProcessing);
	}

	/**
	 * Only the backup context is told about the many-to-many state; no flag is kept here.
	 */
	public void setForMany2ManyProcessing(boolean m2mProcessing) {
		if (backupContext != null) backupContext.setForMany2ManyProcessing(m2mProcessing);
	}

	public boolean isForFactsProcessing() {
		return forFactProcessing;
	}

	/**
	 * Always false in this class.
	 */
	public boolean isForDataTableBrowsing() {
		return false;
	}

	@Override
	public OlapRequestId getRequestId() {
		return requestContext.getRequestId();
	}

	@Override
	public boolean isCancelling() {
		// A missing request context counts as not cancelling, and assertNotCancelling then does
		// nothing.
		return requestContext != null && requestContext.isCancelling();
	}

	@Override
	public void assertNotCancelling(String message) {
		if (requestContext != null) {
			this.requestContext.assertNotCancelling(message);
		}
	}

	public OlapBuilderTableRowReadingTaskExecutor getBuilderReadingExecutor() {
		return requestContext.getBuilderLoadReadingExecutor();
	}

	public OlapBuilderTableRowProcessingTaskExecutor getBuilderProcessingExecutor() {
		return requestContext.getBuilderLoadProcessingExecutor();
	}

	@Nullable
	public OlapBuilderTableRowProcessingTaskExecutor getBuilderProcessingExecutorX() {
		return requestContext.getBuilderLoadProcessingExecutorX();
	}

	/**
	 * Read from the engine properties on each call, not cached.
	 */
	public int getMaxTablePartitionCount() {
		OlapProperties properties = requestContext.getOlapEngineProperties();
		return properties.getMaxTablePartitionCount();
	}

	public OlapFileCleaner getFileCleaner() {
		return requestContext.getFileCleaner();
	}

	public boolean isMmapFactsLicensed() {
		return requestContext.isMmapFactsLicensed();
	}

	public boolean isIncrLoadLicensed() {
		return requestContext.isIncrLoadLicensed();
	}

	public boolean isPerspectivesLicensed() {
		return requestContext.isPerspectivesLicensed();
	}

	public boolean isTablePartitioningLicensed() {
		return requestContext.isTablePartitioningLicensed();
	}

	public boolean isFactsPartitioningLicensed() {
		return requestContext.isFactsPartitioningLicensed();
	}

	public boolean isAllDataSourcesLicensed() {
		return requestContext.isAllDataSourcesLicensed();
	}

	/**
	 * These four checks read the offline mode, not the helpers, so they can report active when the
	 * helpers are null, as they are for an incremental build whose save points are past FULL_LOAD.
	 */
	public boolean isOfflineActive() {
		return offlineMode.isActive();
	}

	public boolean isOfflineReadActive() {
		return offlineMode.isReadActive();
	}

	public boolean isOfflineWriteActive() {
		return offlineMode.isWriteActive();
	}

	public boolean isOfflineWriteOnly() {
		return offlineMode == OlapEngineOfflineMode.WRITE_ONLY;
	}

	@Nullable
	public OlapBuilderOfflineWriteHelper getOfflineWriteHelper() {
		return offlineWriteHelper;
	}

	@Nullable
	public OlapBuilderOfflineReadHelper getOfflineReadHelper() {
		return offlineReadHelper;
	}

	/**
	 * Tells each offline helper that exists that the build has started.
	 */
	public void onBuildStarted() {
		if (offlineWriteHelper != null) offlineWriteHelper.onBuildStarted();
		if (offlineReadHelper != null) offlineReadHelper.onBuildStarted();
	}

	/**
	 * Both incremental-load notices go only to the backup context and are ignored when there is
	 * none.
	 */
	public void onIncrLoadWithErrorPhaseI() {
		if (backupContext != null) backupContext.onIncrLoadWithErrorPhaseI();
	}

	public void onIncrLoadWithoutData() {
		if (backupContext != null) backupContext.onIncrLoadWithoutData();
	}

	/**
	 * Hands the schema to the engine's error path, then tells the offline writer, if present, that
	 * the build failed.
	 */
	@Override
	public void onSchemaProcessingOnError() {
		if (schema != null) {
			OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
			olapEngine.loadSchemaOnError(requestContext, schema);
		}
		if (offlineWriteHelper != null) offlineWriteHelper.onError();
	}

	/**
	 * Errors during cleanup are logged as warnings and not rethrown, so they cannot hide the
	 * failure that led to this call.
	 */
	public void onSchemaProcessingOnErrorCleanup() {
		try {
			if (schema != null) {
				OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
				olapEngine.loadSchemaOnErrorCleanup(requestContext, schema);
			}
		} catch (Exception ex) {
			OlapLoggers.BUILDER.warn("[builder] could not properly clean up the schema's resources", ex);
		}
	}

	public void onLoadPartitionAdopted() {
		if (backupContext != null) backupContext.onLoadPartitionAdopted();
	}

	/**
	 * Logs the save point markers, releases the mapper and the schema's many-to-many and bridge
	 * data only when the mapper was created for this build, then tells the offline writer and the
	 * backup context that schema processing is complete.
	 */
	@Override
	public void onSchemaProcessingCompleted() {
		if (incrLoadSavePoints != null) {
			incrLoadSavePoints.debugMarkers(loggers.incrLoad(), "schema processing completed");
		}
		if (!keepBaseNoBaseMapper && baseNoBaseMapper != null) {
			baseNoBaseMapper.clear();
			if (schema != null) {
				schema.clearMany2ManyAndBridges();
			}
		}
		if (offlineWriteHelper != null) offlineWriteHelper.onBuildSchemaDone();
		if (backupContext != null) backupContext.onBuildCompleted();
	}

	/**
	 * The engine is told first. The offline writer records the build only when it succeeded and a
	 * schema exists, and the table cache is cleaned up in every case.
	 */
	@Override
	public void onSchemaProcessingDone(boolean succeeded) {
		if (schema != null) {
			OlapEngineRequestContext olapEngineRequestContext = requestContext;
			OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
			olapEngine.loadSchemaDone(olapEngineRequestContext, schema);
		}
		if (offlineWriteHelper != null && schema != null && succeeded) offlineWriteHelper.onBuildDone(schema);
		cacheTableHelper.cleanupTableCache();
	}

	/**
	 * Finishes the backup only when both a backup context and a schema exist; a RuntimeException
	 * from it is logged and does not reach the caller.
	 */
	public void onSchemaCompletedPhaseII(boolean succeeded) {
		try {
			if (backupContext != null && schema != null) {
				backupContext.onBuildFinally(schema, succeeded);
			}
		} catch (RuntimeException unexpected) {
			OlapLoggers.BUILDER.warn("unexpected error on schema backup done", unexpected);
		}
	}

	@Override
	public void onDimensionProcessingCompleted(OlapDimension dimension) {
		// Passes both whether this build is incremental and whether the schema has incremental
		// load active.
		dimension.onFinishBuild(isIncrLoad(), isIncrLoadActive());
	}

	@Override
	public void onAllDimensionsProcessingCompleted() {
		// Tells the mapper, if present, that the dimensions are loaded.
		if (baseNoBaseMapper != null) {
			baseNoBaseMapper.onDimensionLoadDone();
		}
	}

	/**
	 * Removes both resolver cache maps kept for this facts manager, tells each thread's cache that
	 * processing is complete and empties the map, then lets the facts manager finish using the
	 * request's file cleaner. A later getOrCreate call for the same manager starts with new
	 * caches.
	 */
	@Override
	public void onFactsProcessingCompleted(OlapFactMeasureGroupBaseManager facts) {
		Map<Thread, N_FactPageResolvedMembersCache<N_FactPageMembers>> caches = resolverCachesBP.remove(facts);
		if (caches != null) {
			for (N_FactPageResolvedMembersCache cache : caches.values()) {
				cache.onProcessingCompleted();
			}
			caches.clear();
		}
		Map<Thread, N_FactPageResolvedMembersCache<OlapMember[]>> caches1 = resolverCachesRP.remove(facts);
		if (caches1 != null) {
			for (N_FactPageResolvedMembersCache cache : caches1.values()) {
				cache.onProcessingCompleted();
			}
			caches1.clear();
		}
		OlapFileCleaner fileCleaner = requestContext.getFileCleaner();
		facts.onProcessFactsCompleted(this, fileCleaner);
	}

	public void onIncrLoadFactsProcessingCompleted(
			OlapFactMeasureGroupBaseManager factsManager
	) {
		// Hands the incremental completion step to the facts manager with this context.
		factsManager.onIncrLoadProcessFactsCompleted(this);
	}

	/**
	 * Both commit methods do nothing when there is no schema.
	 */
	public void commitBridgesDiff() {
		if (schema != null) {
			schema.commitBridgesDiff();
		}
	}

	public void commitMany2ManyDiff() {
		if (schema != null) {
			schema.commitMany2ManyDiff();
		}
	}

	public File getTmpDirectory() {
		return requestContext.getApplicationContext().getTmpDirectory();
	}

	/**
	 * Adds the member to the level with false as the second argument and throws
	 * CdProgrammingException if the member has no key, so every member returned here has a key.
	 */
	public OlapMember addMember(
			OlapLevel level,
			OlapMember member
	) {
		level.addMember(member, false);
		if (member.getKey() == null) throw new CdProgrammingException("missing key for member : " + ONames.uname4Log(member));
		return member;
	}

	/**
	 * Members of a base hierarchy are rejected. With a mapper, the child link is added only if
	 * addLink returns true; with no mapper it is always added.
	 */
	public void addNoBaseBaseLink(OlapMember noBaseMember, OlapMember baseMember) {
		if (noBaseMember.getHierarchy().isBase())
			throw new CdProgrammingException("inconsistent member [" + ONames.name4Log(noBaseMember) + "]");
		boolean add = true;
		if (baseNoBaseMapper != null) {
			add = baseNoBaseMapper.addLink(baseMember, noBaseMember);
		}
		if (add) {
			noBaseMember.addBaseHierarchyChild(this, baseMember);
		}
	}

	/**
	 * A null key gives null without touching the level; otherwise the key's native Java value is
	 * used for the lookup.
	 */
	@Nullable
	public OlapMember lookupMember(OlapLevel level, @Nullable OlapMemberKey key) {
		if (key == null) return null;
		return level.lookupMemberByKeyValue(key.asJavaNativeValue());
	}

	@Nullable
	public OlapMember lookupMember(OlapLevel level, String name) {
		return level.lookupMemberByName(name);
	}

	/**
	 * A restored partition is reported as a table with one partition, and true is passed as the
	 * fact flag whatever forFactProcessing holds.
	 */
	public void onRestorePartitionStarted(String tableName, String partitionName, Date timestamp) {
		if (requestContext != null) {
			requestContext.onTableReadStarted(true, tableName, 1, timestamp);
			requestContext.onTablePartitionReadStarted(true, tableName, partitionName, timestamp);
		}
	}

	/**
	 * Sends partition read, table read, partition processing and table processing completion in
	 * that order, so listeners see both reading and processing finished for the restored table.
	 */
	public void onRestorePartitionCompleted(String tableName, String partitionName, Date timestamp, long rowCount) {
		if (requestContext != null) {
			requestContext.onTablePartitionReadCompleted(true, tableName, partitionName, timestamp, rowCount);
			requestContext.onTableReadCompleted(true, tableName, timestamp, rowCount);
			requestContext.onTablePartitionProcessingCompleted(true, tableName, partitionName, timestamp);
			requestContext.onTableProcessingCompleted(true, tableName, timestamp);
		}
	}

	/**
	 * The table and partition events from here on pass the current forFactProcessing value, so the
	 * same table reports differently depending on whether setForFactProcessing(true) was called.
	 */
	public void onTableReadStarted(String tableName, int partitionCount, Date timestamp) {
		if (requestContext != null) {
			requestContext.onTableReadStarted(forFactProcessing, tableName, partitionCount, timestamp);
		}
	}

	public void onTablePartitionReadStarted(String tableName, String partitionName, Date timestamp) {
		if (requestContext != null) {
			requestContext.onTablePartitionReadStarted(forFactProcessing, tableName, partitionName, timestamp);
		}
	}

	public void onTablePartitionReadProgress(
			String tableName, String partitionName,
			Date timestamp,
			long readRowCount,
			int readRowCountPerSec,
			int processingQueuedTaskCount,
			long processingQueueTaskSize
	) {
		if (requestContext != null) {
			requestContext.onTablePartitionReadProgress(forFactProcessing, tableName, partitionName, timestamp, readRowCount, readRowCountPerSec, processingQueuedTaskCount, processingQueueTaskSize);
		}
	}

	public void onTablePartitionReadCompleted(String tableName, String partitionName, Date timestamp, long rowCount) {
		if (requestContext != null) {
			requestContext.onTablePartitionReadCompleted(forFactProcessing, tableName, partitionName, timestamp, rowCount);
		}
	}

	public void onTablePartitionProcessingCompleted(String tableName, String partitionName, Date timestamp) {
		if (requestContext != null) {
			requestContext.onTablePartitionProcessingCompleted(forFactProcessing, tableName, partitionName, timestamp);
		}
	}

	public void onTableReadCompleted(String tableName, Date timestamp, long rowCount) {
		if (requestContext != null) {
			requestContext.onTableReadCompleted(forFactProcessing, tableName, timestamp, rowCount);
		}
	}

	public void onTableProcessingCompleted(String tableName, Date timestamp) {
		if (requestContext != null) {
			requestContext.onTableProcessingCompleted(forFactProcessing, tableName, timestamp);
		}
	}

	/**
	 * Both progress methods pass the tag and parameters through unchanged.
	 */
	public void onProgressEvent(String messageTag, Serializable... params) {
		if (requestContext != null) {
			requestContext.onProgressEvent(messageTag, params);
		}
	}

	public void onProgressPhase(String messageTag, Serializable... params) {
		if (requestContext != null) {
			requestContext.onProgressPhase(messageTag, params);
		}
	}

	/**
	 * Throws instead of returning null, for callers that need a schema; other methods read the
	 * field directly and test it themselves.
	 */
	public OlapSchema getSchema() {
		if (schema == null) throw new RuntimeException("internal error: inconsistent usage of builder context (missing schema)");
		return schema;
	}

	public OlapEngineRequestContext getEngineContext() {
		return requestContext;
	}

	/**
	 * The same object used by addNoBaseBaseLink and forEachNoBaseMembers.
	 */
	@Nullable
	public OlapBuilderBaseToNoBaseMapper getBaseMemberToMemberMap() {
		return baseNoBaseMapper;
	}

	/**
	 * Only builds with save points record the start of data processing for the table.
	 */
	public void onProcessingTableRowStart(IOlapBuilderDataTableDef dataTable) {
		if (incrLoadSavePoints != null) {
			incrLoadSavePoints.onFullLoadStartDataProcessing(this, dataTable);
		}
	}

	@Nullable
	public IncrLoadSavePoints getIncrLoadTableSavePoints() {
		return incrLoadSavePoints;
	}

	/**
	 * Looks up by table id; null when there are no save points or no entry for the table.
	 */
	@Nullable
	public IncrLoadTableSavePoint getIncrLoadTableSavePoint(
			IOlapBuilderDataTableDef table
	) {
		if (incrLoadSavePoints != null) {
			return incrLoadSavePoints.getIncrLoadTableSavePoint(table.getId());
		}
		return null;
	}

	/**
	 * Returns a marker only when save points exist and their phase is not FULL_LOAD; a full load
	 * gets null, so the table is read without an incremental marker. The marker is logged at debug
	 * level.
	 */
	@Nullable
	public Comparable getIncrementalLoadMarker(IOlapBuilderDataTableDef table) {
		IncrLoadSavePoints myIncrLoad = this.incrLoadSavePoints;
		if (myIncrLoad != null) {
			if (myIncrLoad.getPhase() != IncrLoadPhase.FULL_LOAD) {
				Comparable marker = myIncrLoad.getIncrementalLoadMarker(table);
				if (this.getLoggers().incrLoad().isDebugEnabled()) {
					this.getLoggers().incrLoad().debug("[incr-load] marker [" + marker + "] for table [" + table.getName() + "] [" + table.getId() + "]");
				}
				return marker;
			}
		}
		return null;
	}

	/* testing-ut */
	public void __setIncrLoadSavePointForTest(IncrLoadSavePoints incrLoad) {
		this.incrLoadSavePoints = incrLoad;
	}

	/* test */
	public void __setIncrLoadInfoForTest(OlapSchemaIncrLoadInfo incrLoadInfo) {
		requestContext.__setIncrLoadedInfoPhaseII(incrLoadInfo);
	}

	/**
	 * Always the shared default naming context.
	 */
	public OlapNameContext getNameContext() {
		return OlapDefaultNamesContext.SINGLETON;
	}

	public IOlapContextLoggers getLoggers() {
		return loggers;
	}

	/**
	 * Ignored when there is no schema. Partition and measure group loads report into this build's
	 * own manager and throw if it is missing; every other mode reports into the schema's manager.
	 */
	public void reportUnresolvedRow(
			@Nullable OlapCube cube,
			IOlapBuilderBaseFactsDef factsDefinition,
			IOlapBuilderTabularDataDef tabularData,
			@Nullable IOlapBuilderTablePartitionKey partition,
			IOlapBuilderTableRow row
	) {
		if (schema != null) {
			OlapUnresolvedRowsManager uRows;
			if (mode == OlapBuilderContextMode.LOAD_PARTITIONS || mode == OlapBuilderContextMode.LOAD_MEASURE_GROUPS) {
				if (this.unresolvedRows == null) {
					throw new RuntimeException("internal error: missing unresolved rows manager (PHASE I) for schema [" + schema.getName() + "]");
				}
				uRows = this.unresolvedRows;
			} else {
				uRows = schema.getUnresolvedRowsManager();
			}
			uRows.reportUnresolvedRow(this, cube, factsDefinition, tabularData, partition, row);
		}
	}

	/**
	 * Linear search comparing the creation name; a missing level throws CdProgrammingException
	 * with no message, never returns null.
	 */
	public OlapLevel getLevelByName(OlapMultiLevelHierarchy olapHierarchy, String lookupLevel) {
		List<OlapLevel> levels = olapHierarchy.getLevels();
		int size = levels.size();
		for (int i = 0; i < size; i++) {
			OlapLevel level = levels.get(i);
			if (lookupLevel.equals(level.getCreationName())) return level;
		}
		throw new CdProgrammingException();
	}

	/**
	 * This context does not handle builder errors: handleErrors returns false and onError rethrows
	 * the exception it receives.
	 */
	public boolean handleErrors() {
		return false;
	}

	public void onError(OlapBuilderErrorException ex) throws OlapBuilderErrorException {
		throw ex;
	}

	/**
	 * Returns the reader unchanged when there is no backup context; otherwise the backup context
	 * wraps it.
	 */
	public IOlapBuilderTableRowReader decorateRowReaderForBackup(
			IOlapBuilderTableRowReader reader,
			boolean tablePartition
	) {
		if (backupContext == null) return reader;
		reader = backupContext.decorateTableReaderForBackup(reader, tablePartition);
		return reader;
	}

	/**
	 * Both partition backup hooks do nothing without a backup context.
	 */
	public void setupUnloadPartitionForBackup(
			M_FactsLocalMeasureGroupManager measureGroup,
			M_FactsLocalPartition partition
	) {
		if (backupContext == null) return;
		backupContext.setupUnloadPartitionForBackup(measureGroup, partition);
	}

	public void setupPartitionForBackup(
			M_FactsLocalMeasureGroupManager measureGroup,
			M_FactsLocalPartition partition
	) {
		if (backupContext == null) return;
		backupContext.setupPartitionForBackup(measureGroup, partition);
	}

	/**
	 * These two are mutually exclusive, since backup is not set up while a restore context exists.
	 */
	public boolean isBackuping() {
		return backupContext != null;
	}

	public boolean isRestoring() {
		return restoreContext != null;
	}

	/**
	 * Null means there is nothing to restore and the table is read from its source.
	 */
	@Nullable
	public IOlapBuilderTableRowReader createRowReaderForRestore(
			OlapBuilderBaseDataTable table,
			boolean tablePartition
	) {
		if (restoreContext == null) return null;
		return restoreContext.createRowReaderForRestore(table, tablePartition);
	}

	public List<IOlapBuilderTableRowReader> createPartitionRowReadersForRestore(OlapBuilderBaseDataTable table) {
		// None means the partitions must be read from the data source.
		if (restoreContext == null) return Collections.emptyList();
		return restoreContext.createPartitionRowReadersForRestore(table);
	}

	/**
	 * The save methods need a backup context and the restore methods a restore context; each does
	 * nothing when its context is null.
	 */
	public void saveMany2Many() {
		if (backupContext != null) backupContext.saveMany2Many();
	}

	public void restoreMany2Many() {
		if (restoreContext != null) restoreContext.restoreMany2Many();
	}

	public void saveBridges() {
		if (backupContext != null) backupContext.saveBridges();
	}

	public void restoreBridges() {
		if (restoreContext != null) restoreContext.restoreBridges();
	}

	/**
	 * Unlike the methods above, the restore calls from here on throw when there is no restore
	 * context, naming the schema or an empty string.
	 */
	public void restoreFacts(@Nullable List<OlapRegularCube> cubes) {
		if (restoreContext == null) {
			throw new RuntimeException("internal error: missing restore context [" + (schema != null ? schema.getName() : "") + "]");
		}
		restoreContext.restoreFacts(cubes);
	}

	public void restoreFactsContent() {
		if (restoreContext == null) {
			throw new RuntimeException("internal error: missing restore context [" + (schema != null ? schema.getName() : "") + "]");
		}
		restoreContext.restoreFactsContent();
	}

	public void restoreIncrLoadSavePoints(List<IOlapBuilderDataTableDef> allTables) {
		if (restoreContext == null) {
			throw new RuntimeException("internal error: missing restore context [" + (schema != null ? schema.getName() : "") + "]");
		}
		restoreContext.restoreIncrLoadSavePoints(allTables);
	}

	/**
	 * Wraps the single table in a one-element list and uses the collection overload.
	 */
	public void restoreCubesUnresolvedRows(IOlapBuilderDataTableDef factsTable) {
		restoreCubesUnresolvedRows(Collections.singletonList(factsTable));
	}

	/**
	 * Partition and measure group loads need their own unresolved-rows manager and restore into
	 * it. Other modes pass the unresolvedRows field as it is, which the constructor leaves null
	 * outside those two modes.
	 */
	public void restoreCubesUnresolvedRows(Collection<IOlapBuilderDataTableDef> factsTables) {
		if (restoreContext == null) {
			throw new RuntimeException("internal error: missing restore context [" + (schema != null ? schema.getName() : "") + "]");
		}
		if (mode == OlapBuilderContextMode.LOAD_PARTITIONS || mode == OlapBuilderContextMode.LOAD_MEASURE_GROUPS) {
			if (this.unresolvedRows == null) {
				throw new RuntimeException("internal error: missing unresolved rows manager (PHASE I) for schema [" + (schema != null ? schema.getName() : "null") + "]");
			}
			restoreContext.restoreCubesUnresolvedRows(this.unresolvedRows, factsTables);
		} else {
			restoreContext.restoreCubesUnresolvedRows(unresolvedRows, factsTables);
		}
	}

	/**
	 * Passes the unresolvedRows field without any mode check.
	 */
	public void restoreM2MsUnresolvedRows(List<IOlapBuilderDataTableDef> factsTables) {
		if (restoreContext == null) {
			throw new RuntimeException("internal error: missing restore context [" + (schema != null ? schema.getName() : "") + "]");
		}
		restoreContext.restoreM2MsUnresolvedRows(unresolvedRows, factsTables);
	}

	public Map<IOlapBuilderTabularDataDef, List<IOlapBuilderTablePartitionKey>> getRequestedTablePartitionKeys() {
		return requestedTablePartitionKeys;
	}

	/**
	 * computeIfAbsent keeps the first list stored for a tabular definition and ignores later calls
	 * for the same definition.
	 */
	public void setRequestedTablePartitionKeys(
			IOlapBuilderTabularDataDef tabularData,
			List<IOlapBuilderTablePartitionKey> keys
	) {
		requestedTablePartitionKeys.computeIfAbsent(tabularData, key -> keys);
	}

	/**
	 * Records the snapshot time in the schema information; ignored when there is no schema.
	 */
	public void setOfflineSnapshotTimestamp(long timestamp) {
		if (schema != null) {
			OlapSchemaInformation info = schema.getInformation();
			info.setOfflineSnapshotTimestamp(timestamp);
		}
	}

	public boolean isIncrLoadWithMdxResultCache() {
		return keepMdxResultCache;
	}

	/**
	 * Rebuild information is prepared only when the MDX result cache is kept.
	 */
	public void setupRebuildMdxResultCacheInfos() {
		if (isIncrLoadWithMdxResultCache()) {
			requestContext.setupRebuildMdxResultCacheInfos();
		}
	}

	/**
	 * Recorded only during incremental loads; a second call for the same member replaces the
	 * earlier former member.
	 */
	public void onRemoveHollow(OlapRegularMember member, OlapMember formerFactIndexingMember) {
		if (isIncrLoad()) {
			hollowRemapping.put(member, formerFactIndexingMember);
		}
	}

	/**
	 * Iterates the map directly, in HashMap order.
	 */
	public void forEachHollowPair(BiConsumer<? super OlapMember, ? super OlapMember> consumer) {
		hollowRemapping.forEach(consumer);
	}

	public boolean isJavaViewActivated() {
		return requestContext.isJavaViewActivated();
	}

	/**
	 * Logs, then throws DATA_VIEW_JAVA_NOT_ACTIVATED when Java views are off.
	 */
	public void assertJavaViewActivated() {
		if (!isJavaViewActivated()) {
			OlapLoggers.BUILDER_VIEW_JAVASCRIPT.error("[builder] java views are not activated");
			throw new OlapBuilderErrorException(
					OlapBuilderErrorCode.DATA_VIEW_JAVA_NOT_ACTIVATED
			);
		}
	}

	/**
	 * Gives each thread its own cache per facts manager. Reads go to the concurrent maps without
	 * locking, and creation re-checks under a lock, so two threads asking at once for the same
	 * facts manager share one per-thread map. Example: two worker threads for one manager get two
	 * caches, and the same thread asking twice gets the same cache.
	 */
	public N_FactPageResolvedMembersCache getOrCreateResolverCacheRP(OlapBuilderFactBuilder builder, Thread thread) {
		OlapFactMeasureGroupBaseManager facts = builder.getFacts();
		Map<Thread, N_FactPageResolvedMembersCache<OlapMember[]>> caches = this.resolverCachesRP.get(facts);
		if (caches == null) {
			caches = createResolverCachesRP(facts);
		}
		return getOrCreateResolverCacheRP(caches, builder, thread);
	}

	/**
	 * Re-checks under the lock so that a map created by another thread between the first read and
	 * the lock is returned instead of replaced.
	 */
	private Map<Thread, N_FactPageResolvedMembersCache<OlapMember[]>> createResolverCachesRP(OlapFactMeasureGroupBaseManager facts) {
		synchronized (this.resolverCachesRP) {
			Map<Thread, N_FactPageResolvedMembersCache<OlapMember[]>> caches = this.resolverCachesRP.get(facts);
			if (caches != null) return caches;
			caches = new ConcurrentHashMap<>();
			this.resolverCachesRP.put(facts, caches);
			return caches;
		}
	}

	private N_FactPageResolvedMembersCache getOrCreateResolverCacheRP(
			Map<Thread, N_FactPageResolvedMembersCache<OlapMember[]>> caches,
			OlapBuilderFactBuilder builder,
			Thread thread
	) {
		N_FactPageResolvedMembersCache cache = caches.get(thread);
		if (cache != null) return cache;
		return createResolverCacheRP(caches, builder, thread);
	}

	/**
	 * Locks the per-thread map and re-checks before creating, so the cache is built with the
	 * builder of the first call for that thread.
	 */
	private N_FactPageResolvedMembersCache createResolverCacheRP(
			Map<Thread, N_FactPageResolvedMembersCache<OlapMember[]>> caches,
			OlapBuilderFactBuilder builder,
			Thread thread
	) {
		synchronized (caches) {
			N_FactPageResolvedMembersCache cache = caches.get(thread);
			if (cache != null) return cache;
			cache = new N_FactPageResolvedMembersCache<OlapMember[]>(builder);
			caches.put(thread, cache);
			return cache;
		}
	}

	/**
	 * The value is -1 until setProcessingRowNumber is called.
	 */
	public int getProcessingRowNumber() {
		return processingRowNumber;
	}

	public void setProcessingRowNumber(int rowNb) {
		this.processingRowNumber = rowNb;
	}

	/**
	 * With a mapper, dimensions that have a single hierarchy are skipped and the action never runs
	 * for them. Without a mapper the dimension walks its own no-base terminal members.
	 */
	@SuppressWarnings("unchecked")
	public void forEachNoBaseMembers(OlapMember baseMember, CdAction<OlapMember> action) {
		if (baseNoBaseMapper != null) {
			if (baseMember.getDimension().getHierarchyCount() > 1) {
				baseNoBaseMapper.forEachNoBaseMembers(baseMember, action);
			}
		} else {
			baseMember.getDimension().forEachNoBaseTerminalMember(baseMember, action);
		}
	}

	/**
	 * Same scheme as getOrCreateResolverCacheRP, but for the caches of N_FactPageMembers, which
	 * onFactsProcessingCompleted also releases.
	 */
	public N_FactPageResolvedMembersCache getOrCreateResolverCacheBP(OlapBuilderFactBuilder builder, Thread thread) {
		OlapFactMeasureGroupBaseManager facts = builder.getFacts();
		Map<Thread, N_FactPageResolvedMembersCache<N_FactPageMembers>> caches = this.resolverCachesBP.get(facts);
		if (caches == null) {
			caches = createResolverCachesBP(facts);
		}
		return getOrCreateResolverCacheBP(caches, builder, thread);
	}

	/**
	 * Re-checks under a lock before creating, so a map already created by another thread for this
	 * facts manager is returned instead of replaced.
	 */
	private Map<Thread, N_FactPageResolvedMembersCache<N_FactPageMembers>> createResolverCachesBP(OlapFactMeasureGroupBaseManager facts) {
		synchronized (this.resolverCachesRP) {
			Map<Thread, N_FactPageResolvedMembersCache<N_FactPageMembers>> caches = this.resolverCachesBP.get(facts);
			if (caches != null) return caches;
			caches = new ConcurrentHashMap<>();
			this.resolverCachesBP.put(facts, caches);
			return caches;
		}
	}

	private N_FactPageResolvedMembersCache getOrCreateResolverCacheBP(
			Map<Thread, N_FactPageResolvedMembersCache<N_FactPageMembers>> caches,
			OlapBuilderFactBuilder builder,
			Thread thread
	) {
		N_FactPageResolvedMembersCache cache = caches.get(thread);
		if (cache != null) return cache;
		return createResolverCacheBP(caches, builder, thread);
	}

	/**
	 * Creates the thread's cache under a lock on its map after re-checking, in the same way as
	 * createResolverCacheRP.
	 */
	private N_FactPageResolvedMembersCache createResolverCacheBP(
			Map<Thread, N_FactPageResolvedMembersCache<N_FactPageMembers>> caches,
			OlapBuilderFactBuilder builder,
			Thread thread
	) {
		synchronized (caches) {
			N_FactPageResolvedMembersCache cache = caches.get(thread);
			if (cache != null) return cache;
			cache = new N_FactPageResolvedMembersCache<N_FactPageMembers>(builder);
			caches.put(thread, cache);
			return cache;
		}
	}

	/**
	 * Returns the continue-on-error flag copied from the load parameters in the constructor.
	 */
	public boolean isContinueBackupOnLoadPartitionsOnError() {
		return continueBackupOnError;
	}

	public OlapRuntimeContext asRuntimeContext() {
		return requestContext.asRuntimeContext();
	}

	public boolean hasMemberPropertyConsistencyCheck() {
		return schema.hasMemberPropertyConsistencyCheck();
	}

	/**
	 * Reports 0 when there is no mapper; otherwise the size the mapper computes for itself.
	 */
	public long memberMapperRamSize() {
		if (baseNoBaseMapper != null) {
			return baseNoBaseMapper.sizeOf();
		}
		return 0;
	}

}
