/*
 * Keeps one node's runtime state for a schema. The constructor builds a full-load measure group
 * for every measure group of every cube. A second, concurrent map is filled lazily while
 * partitions are loaded, and it is cleared when that load completes or fails. Build and load
 * events reach the groups through the callback methods, which pick a map by whether the context is
 * loading partitions. Queries such as tuple evaluation, non-empty checks and fast crossjoin are
 * sent by measure-group ref to the full-load groups. Fast crossjoin narrows each tuple set to a
 * bitmap of the tuples that have facts, and it feeds sets narrowed to a single tuple back into the
 * groups as filters.
 */
package rallemex.dorvefen.cluster.node.schema;

import rallemex.common.collection.CdArrayList;
import rallemex.common.collection.CdArrays;
import rallemex.common.collection.CdPair;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupManager;
import rallemex.dorvefen.cluster.node.context.N_ApplicationContext;
import rallemex.dorvefen.cluster.node.context.N_DrillthroughContext;
import rallemex.dorvefen.cluster.node.context.N_FastCrossjoinContext;
import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.node.context.N_OlapContextLoggers;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.node.facts.N_MeasureGroup;
import rallemex.dorvefen.cluster.node.facts.N_NonEmptyCacheContext;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.dorvefen.cluster.shared.schema.S_CategoryDef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_HollowUpdate;
import rallemex.dorvefen.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAdvancer;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class N_Schema {
	/**
	 * Shared result for a reduction that comes out empty: an empty immutable list paired with zero
	 * redundant sets. It is returned as is, so callers must not modify the list.
	 */
	private static final CdPair<List<OlapBitmap>, Integer> EMPTY_RES = new CdPair<>(Collections.emptyList(), 0);

	private final N_ApplicationContext appContext;
	private final S_SchemaDef schemaDef;
	/**
	 * Full-load groups keyed by ref. In the shown code this plain HashMap is written only in the
	 * constructor, and afterwards it is only read.
	 */
	private final Map<S_MeasureGroupRef, N_MeasureGroup> measureGroups;
	/**
	 * Groups created on demand while partitions load, possibly from several threads at once, hence
	 * the concurrent map. It is emptied by onSchemaPartitionsLoaded and
	 * onSchemaPartitionsLoadedOnError.
	 */
	private final Map<S_MeasureGroupRef, N_MeasureGroup> measureGroupsForLoadPartitions;
	private final N_SchemaCategoryManager categoryManager;

	public N_Schema(final N_ApplicationContext appContext, final S_SchemaDef schemaDef) {
		this.measureGroups = new HashMap<>();
		this.measureGroupsForLoadPartitions = new ConcurrentHashMap<>();
		this.appContext = appContext;
		this.schemaDef = schemaDef;

		// If two definitions share a ref, the later put replaces the earlier group.
		for (final S_CubeDef cubeDef : schemaDef.getAllCubes()) {
			for (final S_MeasureGroupDef measureGroupDef : cubeDef.getAllMeasureGroups()) {
				final S_MeasureGroupRef measureGroupRef = measureGroupDef.getRef();
				final N_MeasureGroup measureGroup = N_MeasureGroup.create(S_BuildSchemaContextKind.FULL_LOAD, schemaDef, cubeDef, measureGroupDef);
				measureGroups.put(measureGroupRef, measureGroup);
			}
		}

		this.categoryManager = new N_SchemaCategoryManager();
	}

	public void onSchemaStartedPhaseI(final String command) {
		onSchemaStartedPhaseN("I", command);
	}

	public void onSchemaStartedPhaseII(final String command) {
		onSchemaStartedPhaseN("II", command);
	}

	/**
	 * Logs the names of the current load-partitions groups, each followed by a comma, for example
	 * "Sales,Stock,"; the builder is empty when the map is empty.
	 */
	private void onSchemaStartedPhaseN(final String phase, final String command) {
		final int size = measureGroupsForLoadPartitions.size();
		final StringBuilder sb = new StringBuilder();

		if (size > 0) {
			measureGroupsForLoadPartitions.forEach((groupRef, group) -> {
				sb.append(groupRef.getMeasureGroupName()).append(",");
			});
		}

		OlapLoggers.BUILDER.info("[facts] " + command + " (PHASE-" + phase + ") schema [" + getName() + "] measure-groups-for-load-partitions [" + size + "] [" + sb + "]");
	}

	/**
	 * Notifies each load-partitions group that the load finished, then empties the map, so the
	 * next partition load starts with fresh groups.
	 */
	public void onSchemaPartitionsLoaded() {
		for (N_MeasureGroup measureGroup : measureGroupsForLoadPartitions.values()) // order should not be important
		{
			measureGroup.onSchemaPartitionsLoaded();
		}

		OlapLoggers.BUILDER.info("[facts] schema [" + getName() + "] clear its measure-groups-for-load-partitions (loaded)");
		measureGroupsForLoadPartitions.clear();
	}

	/**
	 * On a failed load, each group receives the file cleaner to dispose of what it had written,
	 * and the map is emptied just as on success.
	 */
	public void onSchemaPartitionsLoadedOnError() {
		OlapFileCleaner fileCleaner = appContext.getFileCleaner();

		for (N_MeasureGroup measureGroup : measureGroupsForLoadPartitions.values()) // order should not be important
		{
			measureGroup.onSchemaPartitionsLoadedOnError(fileCleaner);
		}

		OlapLoggers.BUILDER.info("[facts] schema [" + getName() + "] clear its measure-groups-for-load-partitions (loaded-on-error)");
		measureGroupsForLoadPartitions.clear();
	}

	public void onSchemaUnloaded() {
		cleanupResources();
	}

	public S_SchemaRef getSchemaRef() {
		return schemaDef.getRef();
	}

	public S_SchemaDef getSchemaDef() {
		return schemaDef;
	}

	public String getName() {
		return schemaDef.getName();
	}

	/**
	 * Restore code looks groups up by cube and group name rather than by ref, so this is a linear
	 * scan over the full-load groups. It throws when nothing matches, and it never returns null.
	 */
	public N_MeasureGroup getMeasureGroupForFullLoadRestore(final String cubeName, final String measureGroupName) {
		for (final N_MeasureGroup measureGroup : measureGroups.values()) {
			if (measureGroup.getCubeName().equals(cubeName) && measureGroup.getName().equals(measureGroupName)) {
				return measureGroup;
			}
		}

		throw new RuntimeException("internal error: missing measure group [" + cubeName + "] [" + measureGroupName + "] in schema [" + getName() + "] for restoring partitions (full load)");
	}

	/**
	 * Same name-based scan as the full-load variant, but over the groups created for the current
	 * partition load. It fails if no fact page has been created yet for that group.
	 */
	public N_MeasureGroup getMeasureGroupForLoadPartitionsRestore(final String cubeName, final String measureGroupName) {
		for (final N_MeasureGroup measureGroup : measureGroupsForLoadPartitions.values()) {
			if (measureGroup.getCubeName().equals(cubeName) && measureGroup.getName().equals(measureGroupName)) {
				return measureGroup;
			}
		}

		throw new RuntimeException("internal error: missing measure group [" + cubeName + "] [" + measureGroupName + "] in schema [" + getName() + "] for restoring partitions (load partitions)");
	}

	/**
	 * Releases the resources of both maps' groups, then removes the schema's memory-mapped fact
	 * directory if the list factory has one.
	 */
	public void cleanupResources() {
		OlapLoggers.GENERAL.info("[builder] cleanup resources for schema [" + getName() + "]");
		OlapFileCleaner fileCleaner = appContext.getFileCleaner();

		for (N_MeasureGroup measureGroup : measureGroups.values()) {
			OlapLoggers.GENERAL.debug("[builder] cleanup resources for schema [" + getName() + "] [" + measureGroup.getName() + "]");
			measureGroup.cleanupResources(fileCleaner);
		}

		for (N_MeasureGroup measureGroup : measureGroupsForLoadPartitions.values()) {
			OlapLoggers.GENERAL.debug("[builder] cleanup resources for schema [" + getName() + "] [" + measureGroup.getName() + "]");
			measureGroup.cleanupResources(fileCleaner);
		}

		final IOlapFactListFactory factsColumnListFactory = schemaDef.getFactsColumnListFactory();
		final File mmapDirectory = factsColumnListFactory.getMmapDirectory();

		if (mmapDirectory != null) {
			OlapLoggers.GENERAL.debug("[mmap] schema [" + getName() + "] deleting [" + mmapDirectory.getAbsolutePath() + "]");
			// If the directory cannot be deleted now, it is handed to the file cleaner so that
			// removal is retried later instead of being lost.
			boolean deleted = CdVFileSystemUtils.deleteQuietly(mmapDirectory);

			if (!deleted) {
				fileCleaner.register(mmapDirectory);
			}

			OlapLoggers.GENERAL.debug("[mmap] schema [" + getName() + "] deleted [" + deleted + "] [" + mmapDirectory.getAbsolutePath() + "]");
		}
	}

	/**
	 * This method, and the unload, stats, dump and test-info methods below, resolve only against
	 * the full-load groups. A missing ref is reported as an internal error, and no group is
	 * created.
	 */
	public void clearOnIncrLoadFullReload(final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef) {
		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for clear-on-incr-load-full-reload");
		}

		final OlapFileCleaner fileCleaner = appContext.getFileCleaner();
		measureGroup.clearOnIncrLoadFullReload(fileCleaner);
	}

	public void unloadPartitions(final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final List<S_FactPageRef> partitionRefs) {
		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for unloading partitions");
		}

		final OlapFileCleaner fileCleaner = appContext.getFileCleaner();
		measureGroup.unloadPartitions(fileCleaner, partitionRefs);
	}

	public void unloadMeasureGroup(final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef) {
		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for unloading measure group");
		}

		final OlapFileCleaner fileCleaner = appContext.getFileCleaner();
		measureGroup.unloadMeasureGroup(fileCleaner);
	}

	/**
	 * Moves a partition loaded into the load-partitions group into the matching full-load group.
	 * Both groups must exist under the same ref. The existing partition may be null, and that
	 * value is passed through to the group unchanged.
	 */
	public void adoptPartitions(final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, @Nullable final S_FactPageRef partition, final S_FactPageRef loadedPartition) {
		final N_MeasureGroup existingMeasureGroup = measureGroups.get(measureGroupRef);

		if (existingMeasureGroup == null) {
			throw new RuntimeException("internal error: missing (existing) measure group [" + measureGroupRef + "] in schema [" + getName() + "] for adopting partitions");
		}

		final N_MeasureGroup loadedMeasureGroup = measureGroupsForLoadPartitions.get(measureGroupRef);

		if (loadedMeasureGroup == null) {
			throw new RuntimeException("internal error: missing (loaded) measure group [" + measureGroupRef + "] in schema [" + getName() + "] for adopting partitions");
		}

		final OlapFileCleaner fileCleaner = appContext.getFileCleaner();
		existingMeasureGroup.adoptPartitions(fileCleaner, loadedMeasureGroup, partition, loadedPartition);
	}

	public void getInformationForPerformanceTests(final OlapSchemaInformationForTests info, final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef partitionRef) {
		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for partition index [" + partitionRef + "]");
		}

		measureGroup.getInformationForPerformanceTests(info, partitionRef);
	}

	public void dumpIndex(final File out, final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef partitionRef) {
		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for partition index [" + partitionRef + "]");
		}

		measureGroup.dumpIndex(out, partitionRef);
	}

	public void createPartitionStats(final OlapStatsContext context, final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef partitionRef,
	                                 final OlapFactsLevelsBitmapsStats statsPerLevel, final List<OlapFactsPartitionStats> partitionsStats, Set<OlapDimension> dimensions__) {
		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for partition stats [" + partitionRef + "]");
		}

		measureGroup.createPartitionStats(context, statsPerLevel, partitionsStats, partitionRef, dimensions__);
	}

	public void createIncrLoadPartitionStats(final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef partitionRef, final List<OlapFactsPartitionStats> partitionsStats) {
		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for incr. load partition stats [" + partitionRef + "]");
		}

		measureGroup.createIncrLoadPartitionStats(partitionsStats, partitionRef);
	}

	/**
	 * Partition loads go to the on-demand groups and everything else goes to the full-load groups.
	 * Calls to getFactPage with the same context must take the same branch to find the page again.
	 */
	public N_FactPage createFactPage(final N_BuildFactContext context, final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef factPageRef, final int backupID, String nameForStats) {
		if (!context.isLoadPartitions()) {
			return doCreateFactPage(context, cubeRef, measureGroupRef, factPageRef, backupID, nameForStats);
		}

		return doCreateFactPageForLoadPartitions(context, cubeRef, measureGroupRef, factPageRef, backupID, nameForStats);
	}

	/**
	 * A full-load fact page needs a group built in the constructor; an unknown ref is an internal
	 * error here, whereas the load-partitions path creates one.
	 */
	private N_FactPage doCreateFactPage(final N_BuildFactContext context, final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef factPageRef, final int backupID, String nameForStats) {
		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing measure group [" + measureGroupRef + "]");
		}

		return measureGroup.createFactPage(context, cubeRef, measureGroupRef, factPageRef, backupID, nameForStats);
	}

	public N_FactPage getFactPage(final N_BuildFactContext context, final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef factPageRef) {
		if (!context.isLoadPartitions()) {
			return doGetFactPage(cubeRef, measureGroupRef, factPageRef);
		}

		return doGetFactPageForLoadPartitions(cubeRef, measureGroupRef, factPageRef);
	}

	private N_FactPage doGetFactPage(final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef factPageRef) {
		return getFactPage(measureGroups, schemaDef, cubeRef, measureGroupRef, factPageRef);
	}

	/**
	 * Shared lookup for both maps. If the page ref already carries its referenced object, that
	 * object is cast and returned without touching the map, so the map is consulted only for
	 * unresolved refs.
	 */
	private static N_FactPage getFactPage(final Map<S_MeasureGroupRef, N_MeasureGroup> measureGroups, final S_SchemaDef schemaDef,
	                                      final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef factPageRef) {
		Object referenced = factPageRef.getReferenced();

		if (referenced != null) {
			return (N_FactPage) referenced;
		}

		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing measure group [" + measureGroupRef + "]");
		}

		return measureGroup.getFactPage(cubeRef, measureGroupRef, factPageRef);
	}

	/**
	 * The unlocked get is the fast path; the lock is taken only when the group does not exist yet.
	 */
	private N_FactPage doCreateFactPageForLoadPartitions(final N_BuildFactContext context, final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef factPageRef, final int backupID, String nameForStats) {
		N_MeasureGroup measureGroup = measureGroupsForLoadPartitions.get(measureGroupRef);

		if (measureGroup == null) {
			measureGroup = createMeasureGroupForLoadPartitions(cubeRef, measureGroupRef);
		}

		return measureGroup.createFactPage(context, cubeRef, measureGroupRef, factPageRef, backupID, nameForStats);
	}

	/**
	 * Double-checked creation: the second get under the map's monitor lets a thread that lost the
	 * race return the group the winner created, so exactly one PARTITION_LOAD group exists per
	 * ref.
	 */
	private N_MeasureGroup createMeasureGroupForLoadPartitions(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) // concurrent: create once
	{
		synchronized (measureGroupsForLoadPartitions) {
			N_MeasureGroup measureGroup = measureGroupsForLoadPartitions.get(measureGroupRef);

			if (measureGroup == null) {
				// Resolving the cube and group definitions from the schema definition means a ref
				// unknown to the schema fails here, not at put.
				final S_CubeDef cubeDef = schemaDef.resolveCube(cubeRef);
				final S_MeasureGroupDef measureGroupDef = cubeDef.getMeasureGroup(measureGroupRef);
				measureGroup = N_MeasureGroup.create(S_BuildSchemaContextKind.PARTITION_LOAD, schemaDef, cubeDef, measureGroupDef);
				OlapLoggers.BUILDER.info("[facts] schema [" + getName() + "] create measure-groups-for-load-partitions for [" + measureGroupRef.getMeasureGroupName() + "]");
				measureGroupsForLoadPartitions.put(measureGroupRef, measureGroup);
			}

			return measureGroup;
		}
	}

	private N_FactPage doGetFactPageForLoadPartitions(final S_CubeRef cubeRef, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef factPageRef) {
		return getFactPage(measureGroupsForLoadPartitions, schemaDef, cubeRef, measureGroupRef, factPageRef);
	}

	/**
	 * The schema's dimension is resized before any group hears of the change, so each group sees
	 * the new size. Only the full-load groups are notified.
	 */
	public void onDimensionChanged(final N_BuildSchemaContext context, final S_IncrLoadDimensionUpdateDef incrLoadUpdate, final S_HollowUpdate hollowUpdate) {
		final Logger logger = context.loggers().builder();

		if (logger.isInfoEnabled()) {
			logger.info("[builder] on-dimension-changed [schema:" + getName() + "]");
		}

		schemaDef.resizeDimension(context, incrLoadUpdate);

		for (N_MeasureGroup measureGroup : measureGroups.values()) {
			measureGroup.onDimensionChanged(context, incrLoadUpdate, hollowUpdate);
		}
	}

	/**
	 * During a full load a missing group is an internal error. During a partition load a missing
	 * group only means no fact page was created for that ref, because those groups appear on the
	 * first createFactPage, so the event is ignored.
	 */
	public void onProcessTablePartitionCompleted(final N_BuildSchemaContext context, final S_MeasureGroupRef measureGroupRef, final S_FactPageRef factPageRef) {
		OlapLoggers.BUILDER.info("[facts] table partition completed for schema [" + getName() + "]");
		final N_MeasureGroup measureGroup;

		if (!context.isLoadPartitions()) {
			measureGroup = measureGroups.get(measureGroupRef);

			if (measureGroup == null) {
				throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] from schema [" + getName() + "]");
			}
		} else {
			measureGroup = measureGroupsForLoadPartitions.get(measureGroupRef);
		}

		if (measureGroup == null) {
			return;
		}

		measureGroup.onProcessTablePartitionCompleted(context, factPageRef);
	}

	/**
	 * Same group selection and silent skip as onProcessTablePartitionCompleted.
	 */
	public void onProcessFactsCompleted(final N_BuildSchemaContext context, final S_MeasureGroupRef measureGroupRef, final S_HierarchyDimensionality indexingHierarchies) {
		OlapLoggers.BUILDER.info("[facts] process completed for schema [" + getName() + "] [" + measureGroupRef.getMeasureGroupName() + "]");
		final N_MeasureGroup measureGroup;

		if (!context.isLoadPartitions()) {
			measureGroup = measureGroups.get(measureGroupRef);

			if (measureGroup == null) {
				throw new RuntimeException("internal error: (facts) missing measure group [" + measureGroupRef + "] from schema [" + getName() + "]");
			}
		} else {
			measureGroup = measureGroupsForLoadPartitions.get(measureGroupRef);
		}

		if (measureGroup == null) {
			return;
		}

		measureGroup.onProcessFactsCompleted(context, indexingHierarchies);

		// When the context carries a backup, the facts of the group just completed are saved
		// through the backup manager, after the group has finished its own completion step.
		final Object backup = context.getBackup();

		if (backup != null) {
			final N_BackupManager backupManager = appContext.getBackupManager();
			backupManager.saveFacts(backup, measureGroup);
		}
	}

	/**
	 * Incremental loads work on the full-load groups only, so a missing group always throws.
	 */
	public void onIncrLoadProcessFactsCompleted(final N_BuildSchemaContext context, final S_MeasureGroupRef measureGroupRef) {
		final N_OlapContextLoggers loggers = context.loggers();
		final Logger builder = loggers.builder();

		if (builder.isInfoEnabled()) {
			builder.info("[facts] incr. load process completed for schema [" + getName() + "] [" + measureGroupRef.getMeasureGroupName() + "]");
		}

		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: (facts) missing measure group [" + measureGroupRef + "] from schema [" + getName() + "]");
		}

		measureGroup.onIncrLoadProcessFactsCompleted(context);
	}

	/**
	 * Throwing instead of returning null lets the query paths below call group methods directly;
	 * every evalTuple, noEmpty and fast crossjoin call goes through this check.
	 */
	public N_MeasureGroup getMeasureGroup(final S_MeasureGroupRef measureGroupRef) {
		final N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

		if (measureGroup == null) {
			throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] from schema [" + getName() + "]");
		}

		return measureGroup;
	}

	/**
	 * Maps a facts manager back to its cluster ref and looks it up, with the same failure on an
	 * unknown ref.
	 */
	public N_MeasureGroup getMeasureGroup(final OlapFactMeasureGroupBaseManager measureGroup) {
		final S_MeasureGroupRef measureGroupRef = measureGroup.getClusterRef();
		return getMeasureGroup(measureGroupRef);
	}

	/**
	 * Returns the column of whichever group the HashMap iteration yields first, and throws only
	 * when the schema has no measure groups.
	 */
	public OlapScalarEntityFactColumn[] factsColumnForTests__() {
		for (final N_MeasureGroup measureGroup : measureGroups.values()) {
			return measureGroup.factsColumnForTests__();
		}

		throw new RuntimeException("internal error: cannot retrieve facts column");
	}

	/**
	 * Overload for several measures; it differs from the next one only in passing an array of
	 * measure refs.
	 */
	public OlapScalarEntity evalTuple(final N_MdxRequestContext context, final N_DrillthroughContext dtContext, final S_MeasureGroupRef measureGroupRef, final S_FactTupleDef tupleDef,
	                                  final S_MeasureRef[] measureRefs, final OlapAggregationType aggregationType, @Nullable final S_TupleDimensionalityDef overwrittenHierarchies,
	                                  @Nullable final S_VisualTotalsDef visualTotals, @Nullable final List<S_RequestSubCubeDef> subCubes) {
		final N_MeasureGroup measureGroup = getMeasureGroup(measureGroupRef);
		return measureGroup.evalTuple(context, dtContext, tupleDef, measureRefs, aggregationType, overwrittenHierarchies, visualTotals, subCubes);
	}

	public OlapScalarEntity evalTuple(final N_MdxRequestContext context, final N_DrillthroughContext dtContext, final S_MeasureGroupRef measureGroupRef, final S_FactTupleDef tupleDef,
	                                  final S_MeasureRef measureRef, final OlapAggregationType aggregationType, @Nullable final S_TupleDimensionalityDef overwrittenHierarchies,
	                                  @Nullable final S_VisualTotalsDef visualTotals, @Nullable final List<S_RequestSubCubeDef> subCubes) {
		final N_MeasureGroup measureGroup = getMeasureGroup(measureGroupRef);
		return measureGroup.evalTuple(context, dtContext, tupleDef, measureRef, aggregationType, overwrittenHierarchies, visualTotals, subCubes);
	}

	public OlapBitmap noEmpty1(final N_NonEmptyCacheContext context, final S_MeasureGroupRef measureGroupRef, final S_FactTuplesDef tuples) {
		final N_MeasureGroup measureGroup = getMeasureGroup(measureGroupRef);
		return measureGroup.noEmpty1(context, tuples);
	}

	public OlapBitmap noEmpty2(final N_NonEmptyCacheContext context, final S_MeasureGroupRef measureGroupRef, final S_FactTuplesDef tuplesI, final S_FactTuplesDef tuplesJ, @Nullable final OlapBitmap autoExistBitmap) {
		final N_MeasureGroup measureGroup = getMeasureGroup(measureGroupRef);
		return measureGroup.noEmpty2(context, tuplesI, tuplesJ, autoExistBitmap);
	}

	/**
	 * Position order for a single reducer bitmap, shared so that no sort is run; callers must not
	 * modify it.
	 */
	private static final int[] SORTED_SIZE_ONE = new int[]{0};

	/**
	 * Narrows each tuple set of a crossjoin to the tuples that have facts in the measure groups,
	 * stores the surviving sets in the context and returns one bitmap per set at its original
	 * index. An empty result means some set has no tuple with facts, so the whole crossjoin is
	 * empty.
	 */
	public List<OlapBitmap> fastcrossjoin_init(final N_FastCrossjoinContext context, final S_NonEmptyBehavior nonEmptyBehavior, final OlapTupleDimensionality cjTupleDimensionality, final List<S_FactTuplesDef> tuplesList, final List<Boolean> canNeverBeFilterOut, final int limitSize) {
		final CdArrayList<OlapBitmap> newReducingBitmaps = new CdArrayList<>();
		final N_MeasureGroup[] sortedMeasuresGroups = context.getSortedMeasureGroupsByRowSize(nonEmptyBehavior, this::getMeasureGroup);
		int sizeOneBitmapPos = 0;

		// Sets are processed smallest first, so small sets, which are likely to shrink to few
		// tuples, install their global filters before the larger sets are computed.
		final int[] positions = CdArrays.sortedBubblePositions(tuplesList.size(), (i1, j) -> Integer.compare(tuplesList.get(i1).size(), tuplesList.get(j).size()));

		for (int arPos = 0; arPos < positions.length; arPos++) {
			final int actualPos = positions[arPos];
			final S_FactTuplesDef tuples = tuplesList.get(actualPos);
			final OlapBitmap newReducingBitmap = fastcrossjoin_init_calc(context, cjTupleDimensionality, sortedMeasuresGroups, tuples, null);
			// Records the last sorted position whose bitmap kept exactly one tuple; a value of
			// zero means there is no such set beyond the first position.
			sizeOneBitmapPos = newReducingBitmap.cardinality() == 1 ? arPos : sizeOneBitmapPos;

			if (newReducingBitmap.cardinality() == 0) // dead end tuples set
			{
				return Collections.emptyList();
			}

			// A set narrowed to fewer than five tuples becomes a global filter in every group,
			// unless it is a single tuple or its first tuple is the all member. For example, 40
			// tuples narrowed to 3 add a filter, while 40 narrowed to 7 do not.
			if (newReducingBitmap.cardinality() < 5 && tuples.size() != 1 && !tuples.get(0).isAll()) {
				Arrays.stream(sortedMeasuresGroups).forEach(measureGroup -> measureGroup.fast_crossjoin_addToGlobalFilter(context, tuples, newReducingBitmap));
			}

			newReducingBitmaps.set(actualPos, newReducingBitmap);
		}

		// Sets before the single-tuple one were computed before its filter existed, so they are
		// recomputed with it.
		if (sizeOneBitmapPos > 0) {
			fastcrossjoin_applySizeOneBackwards(context, cjTupleDimensionality, sortedMeasuresGroups, tuplesList, positions, newReducingBitmaps, sizeOneBitmapPos);
		}

		// setPos counts only the sets kept, so the context receives consecutive indexes even when
		// sets are skipped.
		int setPos = 0;

		for (int i = 0; i < tuplesList.size(); i++) {
			final S_FactTuplesDef tuples = tuplesList.get(i);
			OlapBitmap filter = newReducingBitmaps.get(i);

			// A set is kept unless it narrowed to exactly one tuple, with four exceptions: it is
			// marked as never filterable, it has no bitmap, it kept more than one tuple, or it is
			// a single all-for-facts tuple. The last case is one operand, because && binds tighter
			// than ||.
			if (canNeverBeFilterOut.get(i) == Boolean.TRUE
			    || filter == null || filter.cardinality() > 1 || tuples.size() == 1 && tuples.get(0).isAllForFacts()) {
				context.initSet(setPos++, tuples.asFiltered(filter));
			}
		}

		// The table is initialised directly only when a single measure group takes part.
		if (sortedMeasuresGroups.length == 1) {
			sortedMeasuresGroups[0].fastcrossjoin_initTable(context);
		}

		return newReducingBitmaps;
	}

	/**
	 * Recomputes the sets at sorted positions before sizeOneBitmapPos, each restricted to its
	 * previous bitmap. It returns false as soon as one of them empties, and true otherwise.
	 */
	private boolean fastcrossjoin_applySizeOneBackwards(final N_FastCrossjoinContext context, final OlapTupleDimensionality cjTupleDimensionality,
	                                                    final N_MeasureGroup[] sortedMeasuresGroups, final List<S_FactTuplesDef> tuplesList,
	                                                    final int[] positions, final List<OlapBitmap> newReducingBitmaps, final int sizeOneBitmapPos) {
		int lSizeOneBitmapPos = 0;

		for (int arPos = 0; arPos < sizeOneBitmapPos; arPos++) {
			final int actualPos = positions[arPos];
			final S_FactTuplesDef tuples = tuplesList.get(actualPos);
			final OlapBitmap oldReducingBitmap = newReducingBitmaps.get(actualPos);
			final OlapBitmap newReducingBitmap = fastcrossjoin_init_calc(context, cjTupleDimensionality, sortedMeasuresGroups, tuples, oldReducingBitmap);

			if (newReducingBitmap.isEmpty()) {
				return false;
			}

			// Only a shrunken bitmap is stored. A shrink to one tuple, or a shrink from five or
			// more to fewer than five, installs a new global filter, so no filter is installed
			// twice for the same threshold.
			if (newReducingBitmap.cardinality() != oldReducingBitmap.cardinality()) {
				newReducingBitmaps.set(actualPos, newReducingBitmap);

				if (newReducingBitmap.cardinality() == 1) {
					final OlapBitmap bitmap = newReducingBitmap;
					Arrays.stream(sortedMeasuresGroups).forEach(measureGroup -> measureGroup.fast_crossjoin_addToGlobalFilter(context, tuples, bitmap));
					lSizeOneBitmapPos = actualPos;
				} else if (newReducingBitmap.cardinality() < 5 && oldReducingBitmap.cardinality() >= 5) {
					final OlapBitmap bitmap = newReducingBitmap;
					Arrays.stream(sortedMeasuresGroups).forEach(measureGroup -> measureGroup.fast_crossjoin_addToGlobalFilter(context, tuples, bitmap));
				}
			}
		}

		// When a set newly shrank to one tuple and its recorded original index is above zero, the
		// pass repeats over every sorted position, so that each set is recomputed against the new
		// filter.
		if (lSizeOneBitmapPos > 0) {
			return fastcrossjoin_applySizeOneBackwards(context, cjTupleDimensionality, sortedMeasuresGroups, tuplesList, positions, newReducingBitmaps, tuplesList.size());
		}

		return true;
	}

	/**
	 * Builds one set's bitmap by letting each group, in row-size order, add the tuples it has
	 * facts for. The optional filter restricts the candidates to those previously kept.
	 */
	private OlapBitmap fastcrossjoin_init_calc(final N_FastCrossjoinContext context, final OlapTupleDimensionality cjTupleDimensionality, final N_MeasureGroup[] sortedMeasuresGroups, final S_FactTuplesDef tuples, @Nullable final OlapBitmap filterBitmap) {
		final OlapBitmapAdvancer filter = filterBitmap == null ? null : new OlapBitmapAdvancer(filterBitmap);
		OlapBitmap newReducingBitmap = OlapBitmapFactory.createBitmapEmptyReadOnly();

		for (int j = 0; j < sortedMeasuresGroups.length; j++) {
			final N_MeasureGroup measureGroup = sortedMeasuresGroups[j];
			newReducingBitmap = measureGroup.fastcrossjoin_init(context, cjTupleDimensionality, tuples, filter, newReducingBitmap);

			// A further group cannot add tuples once all of them are kept, so the remaining groups
			// are skipped.
			if (newReducingBitmap.cardinality() == tuples.size()) // every tuple already kept
			{
				break;
			}
		}

		return newReducingBitmap;
	}

	/**
	 * Runs each group's reduction over the single range from start to end of one tuple list, with
	 * no filter cache and the flag off. Each group receives the previous group's result as
	 * isNotEmpty.
	 */
	public void fastcrossjoin_initReduce(final N_FastCrossjoinContext context, final S_NonEmptyBehavior nonEmptyBehavior, OlapBitmap isNotEmpty, final int tupleListindex, final int start, final int end) {
		final N_MeasureGroup[] sortedMeasuresGroups = context.getSortedMeasureGroupsByRowSize(nonEmptyBehavior, this::getMeasureGroup);
		final OlapBitmap reducedBitmap = OlapBitmapFactory.createBitmapSingleRange(start, end);

		for (int j = 0; j < sortedMeasuresGroups.length; j++) {
			final N_MeasureGroup measureGroup = sortedMeasuresGroups[j];
			isNotEmpty = measureGroup.fastcrossjoin_reduce(context, nonEmptyBehavior, false, tupleListindex, reducedBitmap, null, isNotEmpty);
		}
	}

	/**
	 * Reduces each reducer bitmap against the groups and returns the new bitmaps at their original
	 * indexes, together with the number of leading sets that were reduced to one tuple. The whole
	 * result is EMPTY_RES as soon as any bitmap empties.
	 */
	public CdPair<List<OlapBitmap>, Integer> fastcrossjoin_reduce(final N_FastCrossjoinContext context, final S_NonEmptyBehavior nonEmptyBehavior, final int firstSetIndex, final List<OlapBitmap> tuplesReducer, final S_FactTupleDef filterMembers) {
		final N_MeasureGroup[] sortedMeasuresGroups = context.getSortedMeasureGroupsByRowSize(nonEmptyBehavior, this::getMeasureGroup);
		// Single-tuple reducers come first, so their members enter the filter cache before the
		// other bitmaps are reduced.
		final int[] tuplesReducerSortedIdx = getSortedBitmapsPositions(tuplesReducer);

		final List<OlapBitmap> newReducingList = new CdArrayList<>(tuplesReducer.size());
		final N_FastCj_Cache filterCache = new N_FastCj_Cache(filterMembers);
		boolean mightBeRedundant = false;

		for (int redIndex = 0; redIndex < tuplesReducerSortedIdx.length; redIndex++) {
			final int actualPosition = tuplesReducerSortedIdx[redIndex];
			final OlapBitmap reducedBitmap = tuplesReducer.get(actualPosition);
			OlapBitmap newReducingBitmap = OlapBitmapFactory.createBitmapEmptyReadOnly();

			for (int i = 0; i < sortedMeasuresGroups.length; i++) {
				final N_MeasureGroup measureGroup = sortedMeasuresGroups[i];
				newReducingBitmap = measureGroup.fastcrossjoin_reduce(context, nonEmptyBehavior, true, firstSetIndex + actualPosition, reducedBitmap, filterCache, newReducingBitmap);

				// Once the new bitmap is as large as the input, no candidate is left to add, so
				// the remaining groups are skipped.
				if (newReducingBitmap.cardinality() == reducedBitmap.cardinality()) {
					break;
				}
			}

			if (newReducingBitmap.isEmpty()) {
				return EMPTY_RES;
			}

			final long car = newReducingBitmap.cardinality();
			// Because single-tuple bitmaps sort first, a first reduced bitmap with one element is
			// the only case that triggers the redundancy count below.
			mightBeRedundant |= redIndex == 0 && car == 1;

			// A set reduced to one tuple restricts the reductions that follow it through the
			// filter cache. The last set has no successor, so it is not added.
			if (car == 1 && redIndex + 1 < tuplesReducerSortedIdx.length) {
				final S_FactTuplesDef filterSet = context.getInitialSet(firstSetIndex + actualPosition);
				filterCache.addToFilter(filterSet.asFiltered(newReducingBitmap));
			}

			newReducingList.set(actualPosition, newReducingBitmap);
		}

		final int redundantReducing;

		if (mightBeRedundant) {
			redundantReducing = getNextRedundantReducing(tuplesReducerSortedIdx, newReducingList);
		} else {
			redundantReducing = 0;
		}

		return new CdPair<>(newReducingList, redundantReducing);
	}

	/**
	 * Counts the run of original indexes, starting at zero, whose reduced bitmap holds exactly one
	 * tuple. For cardinalities [1, 1, 4] the result is 2, and for [3, 1] it is 0.
	 */
	private int getNextRedundantReducing(final int[] tuplesReducerSortedIdx, final List<OlapBitmap> newReducingList) {
		int redundantReducing = 0;

		for (int i = 0; i < newReducingList.size() && newReducingList.get(i).cardinality() == 1; i++) {
			final int pos = CdArrays.indexOf(tuplesReducerSortedIdx, i) - 1;

			for (int j = 0; j < pos && tuplesReducerSortedIdx[j] <= i; j++) {
			}

			redundantReducing = i + 1;
		}

		return redundantReducing;
	}

	/**
	 * Orders the reducer indexes for fast crossjoin reduction.
	 */
	private int[] getSortedBitmapsPositions(final List<OlapBitmap> tuplesReducer) {
		if (tuplesReducer.size() == 1) {
			return SORTED_SIZE_ONE;
		}

		int size = tuplesReducer.size();

		return CdArrays.sortedBubblePositions(tuplesReducer.size(), (i, j) -> {
			final long cardI = tuplesReducer.get(i).cardinality();
			final long cardJ = tuplesReducer.get(j).cardinality();
			// A single-element bitmap is keyed by its index minus the size, which is always
			// negative, so singles sort first in index order and the others follow by cardinality.
			// For cardinalities [3, 1, 7, 1] the keys are [3, -3, 7, -1], giving the order 1, 3,
			// 0, 2.
			final long compI = cardI == 1 ? i - size : cardI;
			final long compJ = cardJ == 1 ? j - size : cardJ;
			return Long.compare(compI, compJ);
		});
	}

	/**
	 * Registers the category and its children with the manager, passing this schema as context.
	 */
	public void createCategory(final S_CategoryDef category, final List<S_CategoryDef> children) {
		categoryManager.addCategory(this, category, children);
	}

	/**
	 * May return null when the manager has no category for that hierarchy and member under the
	 * given cache id.
	 */
	@Nullable
	public N_Category lookupCategory(final int hierarchyIndex, final int memberIndex, final long cacheId) {
		return categoryManager.getCategory(this, hierarchyIndex, memberIndex, cacheId);
	}

}
