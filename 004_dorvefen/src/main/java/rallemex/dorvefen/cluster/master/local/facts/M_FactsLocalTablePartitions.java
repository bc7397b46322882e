/*
 * Keeps one measure group's local facts partitions that are keyed by data-table partition keys, in
 * a concurrent map from key to partition, and mirrors each change into the node engine. Builds add
 * partitions through getOrCreatePartition or createEmptyPartition, and backups recreate them
 * through restorePartition. A separately loaded instance hands its partitions over through
 * adoptPartitions, which leaves that instance empty. unloadPartitions and
 * clearOnIncrLoadFullReload remove partitions from both the map and the engine. The listing, stats
 * and dump methods walk every partition and pass each one to inherited per-partition helpers.
 */
package rallemex.dorvefen.cluster.master.local.facts;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderLoadEntityContext;
import rallemex.dorvefen.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderBackupTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.facts.IOlapBuilderFactMemberLineSolver;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.component.context.IOlapContextLoggers;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class M_FactsLocalTablePartitions extends M_FactsLocalPartitions {
    /**
     * Keyed by table partition key. Reads and removals need no lock. createPartition and
     * restorePartition lock on this map so that their check and put happen as one step.
     */
    private final Map<IOlapBuilderTablePartitionKey, M_FactsLocalTablePartition> partitions;

    public M_FactsLocalTablePartitions(N_OlapEngine engine, M_FactsLocalMeasureGroupManager measureGroup) {
        super(engine, measureGroup);
        this.partitions = new ConcurrentHashMap<>();
    }

    @Override
    public OlapPartitioningType getPartitioningType() {
        return OlapPartitioningType.DATA_TABLE_DEFINED;
    }

    @Override
    public boolean isTablePartitioned() {
        return true;
    }

    @Override
    public boolean isLevelPartitioned() {
        return false;
    }

    @Override
    public List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> partitions, String cube, String measureGroup) {
        for (M_FactsLocalTablePartition partition : this.partitions.values()) {
            listPartition(partitions, partition, cube, measureGroup, OlapSchemaPartitionInformation.Kind.TABLE);
        }
        return partitions;
    }

    @Override
    public void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_SchemaRef schemaRef,
                                                  S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {
        for (M_FactsLocalTablePartition partition : this.partitions.values()) {
            OlapLoggers.GENERAL.warn("[###] facts :   >> " + partition.getTablePartitionKey());
            getInformationForPerformanceTests(info, schemaRef, cubeRef, measureGroupRef, partition);
        }
    }

    @Override
    public void dumpIndex(File out, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {
        for (M_FactsLocalTablePartition partition : this.partitions.values()) {
            OlapLoggers.GENERAL.warn("[###] facts :   >> " + partition.getTablePartitionKey());
            dumpIndex(out, schemaRef, cubeRef, measureGroupRef, partition);
        }
    }

    @Override
    public void createStats(OlapStatsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef,
                            S_MeasureGroupRef measureGroupRef, OlapFactsLevelsBitmapsStats statsPerLevel,
                            List<OlapFactsPartitionStats> partitionsStats, Set<OlapDimension> dimensions) {
        for (M_FactsLocalTablePartition partition : this.partitions.values()) {
            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[stats] facts :   >> " + partition.getTablePartitionKey());
            }
            createStats(context, schemaRef, cubeRef, measureGroupRef, statsPerLevel, partitionsStats, partition, dimensions);
        }
    }

    @Override
    public void createIncrLoadStats(S_SchemaRef schemaRef, S_CubeRef cubeRef,
                                    S_MeasureGroupRef measureGroupRef, List<OlapFactsPartitionStats> partitionsStats) {
        for (M_FactsLocalTablePartition partition : this.partitions.values()) {
            createIncrLoadStats(schemaRef, cubeRef, measureGroupRef, partitionsStats, partition);
        }
    }

    @Override
    public void onProcessTablePartitionCompleted(OlapBuilderContext context,
                                                 S_MeasureGroupRef clusterMeasureGroupRef, IOlapBuilderTablePartitionKey partitionKey) {
        // A key this manager does not hold is ignored, and so is a context without a cluster build
        // context ref. The engine is told the partition's fact page is complete only when both
        // exist.
        M_FactsLocalPartition partition = this.partitions.get(partitionKey);
        if (partition == null) {
            return;
        }

        S_FactPageRef factPageRef = partition.getFactsPageRef();
        S_BuildSchemaContextRef buildContextRef = context.getClusterContextRef();
        if (buildContextRef == null) {
            return;
        }

        this.engine.onProcessTablePartitionCompleted(buildContextRef, clusterMeasureGroupRef, factPageRef);
    }

    @Override
    public M_FactsLocalPartition createEmptyPartition(OlapBuilderFactContext context, @Nullable
            IOlapBuilderTablePartitionKey tablePartitionKey) {
        // Every partition in this manager is identified by a table key, so a null key is treated
        // as an internal error.
        if (tablePartitionKey == null) {
            throw new RuntimeException("internal error : missing table partition key");
        }

        // An empty partition must be new. A key that is already mapped fails fast, with the facts
        // name and the key's string value in the message.
        if (this.partitions.containsKey(tablePartitionKey)) {
            throw new RuntimeException("internal error : inconsistent existing partition key [facts : " + this.name + "] [" + tablePartitionKey.getStrValue() + "]");
        }

        return createPartition(context, tablePartitionKey);
    }

    @Override
    public M_FactsLocalTablePartition getOrCreatePartition(OlapBuilderFactContext context,
                                                           @Nullable IOlapBuilderTablePartitionKey tablePartitionKey,
                                                           @Nullable IOlapBuilderFactMemberLineSolver members) {
        if (tablePartitionKey == null) {
            throw new RuntimeException("internal error : missing table partition key [facts : " + this.name + "]");
        }

        // Fast path: an existing partition is returned without entering the synchronized block.
        // The members argument plays no part, because the partition depends only on the key.
        M_FactsLocalTablePartition partition = this.partitions.get(tablePartitionKey);
        if (partition == null) {
            partition = createPartition(context, tablePartitionKey);
        }

        return partition;
    }

    private M_FactsLocalTablePartition createPartition(OlapBuilderFactContext context, IOlapBuilderTablePartitionKey partitionKey) {
        // Double-checked under the map's monitor. Two threads that both miss the same key in
        // getOrCreatePartition arrive here, but only the first creates the partition and its
        // cluster counterpart; the second gets that same instance.
        synchronized (this.partitions) {
            M_FactsLocalTablePartition partition = this.partitions.get(partitionKey);
            if (partition == null) {
                partition = new M_FactsLocalTablePartition(partitionKey.getName(), partitionKey);

                // The cluster partition is created before the put. If createClusterPartition
                // throws, the key stays absent and a later call tries the creation again.
                createClusterPartition(context, partition);

                this.partitions.put(partitionKey, partition);
            }
            return partition;
        }
    }

    @Override
    public void restorePartition(OlapBuilderFactContext context, int backupID, String nameForStats,
                                 OlapBuilderInputType keyInputType, String keyValue) {
        synchronized (this.partitions) {
            // The key is rebuilt from its stored input type and value. If an equal key is already
            // mapped, the same partition is being restored twice, and that fails.
            IOlapBuilderTablePartitionKey partitionKey = new OlapBuilderBackupTablePartitionKey(keyInputType, keyValue);
            M_FactsLocalTablePartition partition = this.partitions.get(partitionKey);
            if (partition != null) {
                throw new RuntimeException("internal error: restore duplicated (table) partition [" + nameForStats + "] [" + this.name + "]");
            }

            // Unlike createPartition, this constructor also receives the backup ID.
            partition = new M_FactsLocalTablePartition(backupID, partitionKey.getName(), partitionKey);

            createClusterPartition(context, partition);

            this.partitions.put(partitionKey, partition);
        }
    }

    @Override
    public boolean adoptPartitions(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext,
                                   S_SchemaRef schemaRef, S_CubeRef cubeRef,
                                   S_MeasureGroupRef measureGroupRef, M_FactsLocalPartitions loadedPartitions) {
        // Adoption only works between two table-partitioned managers. Any other kind of loaded
        // manager is an internal error whose message names both classes.
        if (loadedPartitions instanceof M_FactsLocalTablePartitions) {
            boolean adopted = doAdoptPartitions(context, bContext, schemaRef, cubeRef,
                    measureGroupRef, (M_FactsLocalTablePartitions) loadedPartitions);
            return adopted;
        }

        throw new RuntimeException("internal error: (adopt-partitions) [" + this.name + "] inconsistent usage (" + getClass().getSimpleName() + "/" + loadedPartitions.getClass().getSimpleName() + ")");
    }

    private boolean doAdoptPartitions(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext,
                                      S_SchemaRef schemaRef, S_CubeRef cubeRef,
                                      S_MeasureGroupRef measureGroupRef, M_FactsLocalTablePartitions loadedPartitions) {

        Logger schemaLogger = context.getSchemaLogger();

        if (schemaLogger.isInfoEnabled()) {
            schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " facts manager adopting (table) partitions [" + this.name + "]");
        }

        boolean adopted = false;
        // A full measure group load replaces everything. Each current partition is registered as
        // reloaded by name, then the map and this measure group's unresolved rows are dropped, and
        // the engine unloads the whole measure group. After this clear, every lookup below misses,
        // so each loaded partition gets a null previous ref and is registered as new.
        if (context.isLoadMeasureGroup()) {
            // cluster: delete previous state
            if (!this.partitions.isEmpty()) {
                schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " facts manager adopting (table) delete all partitions [" + this.partitions.size() + "]");
                for (M_FactsLocalTablePartition partition : this.partitions.values()) {
                    context.registerAsReLoadedPartition(partition.getTablePartitionKey().getName());
                }
                this.partitions.clear();
                context.adoptUnresolvedRowsRemoveMeasureGroup(bContext, this.measureGroup);
                this.engine.unloadMeasureGroup(schemaRef, cubeRef, measureGroupRef);
                adopted = true;
            }
        }

        // Reads the loaded instance's private map directly, which the same class allows.
        Collection<M_FactsLocalTablePartition> loadedPartitionValues = loadedPartitions.partitions.values();
        for (M_FactsLocalTablePartition loadedPartition : loadedPartitionValues) {
            IOlapBuilderTablePartitionKey loadedTablePartitionKey = loadedPartition.getTablePartitionKey();
            if (loadedTablePartitionKey == null) {
                throw new RuntimeException("internal error: [" + this.name + "] inconsistent loaded (table) partition (missing partition key)");
            }

            M_FactsLocalTablePartition partition = this.partitions.get(loadedTablePartitionKey);
            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " facts manager adopting (table) partition [" + loadedTablePartitionKey.getName() + "] [existing:" + (partition != null) + "]");
            }

            // For a key already held, the engine receives the old fact page ref alongside the
            // loaded one. For a new key the old ref is null.
            S_FactPageRef partitionRef = (partition != null) ? partition.getFactsPageRef() : null;
            S_FactPageRef loadedPartitionRef = loadedPartition.getFactsPageRef();
            this.engine.adoptPartitions(schemaRef, cubeRef, measureGroupRef, partitionRef, loadedPartitionRef);

            // register adopted partition
            this.partitions.put(loadedPartition.getTablePartitionKey(), loadedPartition);
            // The put above replaces any partition already stored under the same key. Unresolved
            // rows are then adopted for that one partition key.
            context.adoptUnresolvedRows1(bContext, this.measureGroup, loadedPartition.getTablePartitionKey());

            // Any loaded partition makes the result true. Example: this holds {A}, the loaded
            // instance holds {A, B}, and it is not a full load. A is registered as reloaded, B as
            // new, the method returns true, and the loaded instance ends up empty.
            adopted = true;
            if (partition != null) {
                context.registerAsReLoadedPartition(loadedTablePartitionKey.getName());
            } else {
                context.registerAsNewPartition(loadedTablePartitionKey.getName());
            }
        }

        // Ownership moves here: the loaded instance is emptied, which leaves the partitions only
        // in this map.
        loadedPartitions.partitions.clear();

        return adopted;
    }

    @Override
    public boolean unloadPartitions(OlapBuilderUnloadPartitionsContext context, S_SchemaRef schemaRef,
                                    S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, List<String> partitionKeys) {
        Logger schemaLogger = context.getSchemaLogger();

        // Matching partitions are removed from the map one by one. Their fact page refs are
        // collected and sent to the engine in a single batch after the loop.
        boolean unloaded = false;
        List<S_FactPageRef> partitionRefs = new ArrayList<>();
        for (String partitionKey : partitionKeys) {
            // Keys arrive as strings, so each is resolved by a linear scan on getStrValue; an
            // unknown key is logged as IGNORED and skipped. Example: with A and B held and keys
            // [A, X], A is removed and registered and X is ignored. The engine then unloads one
            // page ref and the method returns true.
            M_FactsLocalTablePartition partition = getPartition(partitionKey);
            if (partition != null) {
                if (schemaLogger.isInfoEnabled()) {
                    schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " schema [" + this.measureGroup.getSchemaName() + "] cube [" + this.measureGroup.getCubeName() + "] facts [" + this.measureGroup.getMeasureGroupName() + "] unloading partition [" + partitionKey + "]");
                }

                partitionRefs.add(partition.getFactsPageRef());
                this.partitions.remove(partition.getTablePartitionKey());

                // The removed partition is handed to the unload context for backup setup before
                // its name is registered as unloaded.
                context.setupUnloadPartitionForBackup(this.measureGroup, partition);
                context.registerAsUnloadedPartition(partitionKey);
                unloaded = true;
                continue;
            }
            if (schemaLogger.isInfoEnabled()) {
                schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " schema [" + this.measureGroup.getSchemaName() + "] cube [" + this.measureGroup.getCubeName() + "] facts [" + this.measureGroup.getMeasureGroupName() + "] unloading partition [" + partitionKey + "] IGNORED");
            }
        }

        // When no key matched, the engine is not called at all and the result stays false.
        if (!partitionRefs.isEmpty()) {
            this.engine.unloadPartitions(schemaRef, cubeRef, measureGroupRef, partitionRefs);
        }

        return unloaded;
    }

    @Nullable
    private M_FactsLocalTablePartition getPartition(String partitionKey) {
        IOlapBuilderTablePartitionKey pKey = getKeys(partitionKey);
        if (pKey != null) {
            return this.partitions.get(pKey);
        }
        return null;
    }

    @Nullable
    private IOlapBuilderTablePartitionKey getKeys(String partitionKey) {
        // Returns the first key whose string value equals the argument, so the cost grows with the
        // number of partitions. A null argument never matches, because equals is called on the
        // stored value.
        for (IOlapBuilderTablePartitionKey key : this.partitions.keySet()) {
            if (key.getStrValue().equals(partitionKey)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public void clearOnIncrLoadFullReload(OlapBuilderContext context, S_SchemaRef schemaRef,
                                          S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {
        IOlapContextLoggers loggers = context.getLoggers();
        Logger logger = loggers.schema();

        if (logger.isInfoEnabled()) {
            logger.info("[schema] schema [" + this.measureGroup.getSchemaName() + "] cube [" + this.measureGroup.getCubeName() + "] facts [" + this.measureGroup.getMeasureGroupName() + "] clear-on-incr-load-full-reload (table)");
        }

        // The local map is cleared before the engine state. No unload or reload registration
        // happens, unlike in unloadPartitions.
        this.partitions.clear();
        this.engine.clearOnIncrLoadFullReload(schemaRef, cubeRef, measureGroupRef);
    }

}
