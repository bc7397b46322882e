/*
 * Holds the facts partitions of one measure group that is partitioned by an OLAP level. Each
 * partition is keyed by the data-handler index of the row's ancestor member at that level.
 * Partitions come into being lazily while facts are built, explicitly from backup keys in
 * restorePartition, or by taking over a separately loaded instance in adoptPartitions. Reads go
 * through the concurrent map without locking, while creation and restore lock on the map so that
 * each index gets exactly one partition and one cluster partition. Requests that only make sense
 * for table partitioning, such as empty-partition creation and unloading by key, throw. Stats,
 * dumps and test information loop over every partition and call the base-class helper for each.
 */
package rallemex.dorvefen.cluster.master.local.facts;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderLoadEntityContext;
import rallemex.dorvefen.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.facts.IOlapBuilderFactMemberLineSolver;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.component.context.IOlapContextLoggers;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.IOlapBuilderFactMemberLineSolverIter;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class M_FactsLocalLevelPartitions extends M_FactsLocalPartitions
{
    /**
     * Level whose ancestor members decide the partition of a row. When adopting, it must equal the
     * loaded instance's level.
     */
    private final OlapLevel partitioningLevel;

    /**
     * Keyed by the partition member's data-handler index, or 0 for rows with no member at the
     * level. Values are never removed one by one; the map is only cleared or overwritten per
     * index.
     */
    private final Map<Integer,M_FactsLocalLevelPartition> partitions;

    public M_FactsLocalLevelPartitions(
        N_OlapEngine engine,
        M_FactsLocalMeasureGroupManager measureGroup,
        OlapLevel partitioningLevel)
    {
        super( engine,
               measureGroup );

        this.partitions = new ConcurrentHashMap<Integer,M_FactsLocalLevelPartition>( );
        this.partitioningLevel = partitioningLevel;
    }

    @Override
    public OlapPartitioningType getPartitioningType( )
    {
        // Together with the two flags below, this marks the measure group as level-partitioned for
        // callers.
        return OlapPartitioningType.OLAP_LEVEL_DEFINED;
    }

    @Override
    public boolean isTablePartitioned( )
    {
        return false;
    }

    @Override
    public boolean isLevelPartitioned( )
    {
        return true;
    }

    @Override
    public List<OlapSchemaPartitionInformation> listPartitions(
        List<OlapSchemaPartitionInformation> partitions,
        String cube,
        String measureGroup)
    {
        // Map iteration order is unspecified, so the entries follow no index order. They are
        // appended to the caller's list, and that same list is returned.
        for ( M_FactsLocalLevelPartition partition : this.partitions.values( ) )
        {
            listPartition( partitions,
                           partition,
                           cube,
                           measureGroup,
                           OlapSchemaPartitionInformation.Kind.LEVEL );
        }
        return partitions;
    }

    @Override
    public void getInformationForPerformanceTests(
        OlapSchemaInformationForTests info,
        S_SchemaRef schemaRef,
        S_CubeRef cubeRef,
        S_MeasureGroupRef measureGroupRef)
    {
        // Each partition is handed to the base-class helper, which fills the shared info object.
        for ( M_FactsLocalLevelPartition partition : partitions.values( ) )
        {
            getInformationForPerformanceTests( info,
                                               schemaRef,
                                               cubeRef,
                                               measureGroupRef,
                                               partition );
        }
    }

    @Override
    public void dumpIndex(
        File out,
        S_SchemaRef schemaRef,
        S_CubeRef cubeRef,
        S_MeasureGroupRef measureGroupRef)
    {
        // Every partition is dumped to the same output file, in map iteration order.
        for ( M_FactsLocalLevelPartition partition : partitions.values( ) )
        {
            dumpIndex( out,
                       schemaRef,
                       cubeRef,
                       measureGroupRef,
                       partition );
        }
    }

    @Override
    public void createStats(
        OlapStatsContext context,
        S_SchemaRef schemaRef,
        S_CubeRef cubeRef,
        S_MeasureGroupRef measureGroupRef,
        OlapFactsLevelsBitmapsStats statsPerLevel,
        List<OlapFactsPartitionStats> partitionsStats,
        Set<OlapDimension> dimensions__)
    {
        // The same statsPerLevel, partitionsStats and dimensions objects accumulate results across
        // all partitions.
        for ( M_FactsLocalLevelPartition partition : partitions.values( ) )
        {
            createStats( context,
                         schemaRef,
                         cubeRef,
                         measureGroupRef,
                         statsPerLevel,
                         partitionsStats,
                         partition,
                         dimensions__ );
        }
    }

    @Override
    public void createIncrLoadStats(
        S_SchemaRef schemaRef,
        S_CubeRef cubeRef,
        S_MeasureGroupRef measureGroupRef,
        List<OlapFactsPartitionStats> partitionsStats)
    {
        // Incremental-load stats are gathered per partition into the caller's list.
        for ( M_FactsLocalLevelPartition partition : partitions.values( ) )
        {
            createIncrLoadStats( schemaRef,
                                 cubeRef,
                                 measureGroupRef,
                                 partitionsStats,
                                 partition );
        }
    }

    /**
     * Level partitions do not track table partitions, so there is nothing to do when one
     * completes.
     */
    @Override
    public void onProcessTablePartitionCompleted(
        OlapBuilderContext context,
        S_MeasureGroupRef clusterMeasureGroupRef,
        IOlapBuilderTablePartitionKey partitionKey)
    {
        // nothing
    }

    @Override
    public M_FactsLocalPartition createEmptyPartition(
        OlapBuilderFactContext context,
        @Nullable IOlapBuilderTablePartitionKey tablePartitionKey)
    {
        // A level partition is always found from the row's members, never from a table key, so a
        // request for an empty partition is treated as inconsistent.
        throw new RuntimeException( "internal error : inconsistent empty partition key [facts : " + name + "]" );
    }

    @Override
    public M_FactsLocalPartition getOrCreatePartition(
        OlapBuilderFactContext context,
        @Nullable IOlapBuilderTablePartitionKey tablePartitionKey,
        @Nullable IOlapBuilderFactMemberLineSolver members)
    {
        // Without members there is no way to find the level ancestor, so a null here is an
        // internal error.
        if ( null == members )
        {
            throw new RuntimeException( "internal error : missing level partition key [facts : " + name + "]" );
        }

        // Defaults used when no member belongs to the partitioning hierarchy: index 0 and the name
        // "n/a".
        String nameForStats = "n/a";
        int partitionIdx = 0;
        // Scans every member, and only those in the partitioning level's hierarchy count; if
        // several match, the last one wins. For example, [a member of another hierarchy, then a
        // member whose level ancestor has index 7 and name X] gives partition 7 named X.
        for ( IOlapBuilderFactMemberLineSolverIter iter = members.iter( );
              iter.hasNext( );
              )
        {
            final OlapMember member = iter.next( );
            // Hierarchies are compared by identity, not by equals.
            if ( member.getHierarchy( ) == partitioningLevel.getHierarchy( ) )
            {
                final OlapMember partitionMember = member.getAncestor( partitioningLevel );
                // A member with no ancestor at the partitioning level sends the row to partition
                // 0. Resetting the name as well stops an earlier match's name from lingering.
                if ( null == partitionMember )
                {
                    partitionIdx = 0;
                    nameForStats = "n/a";
                    continue;
                }

                // The same index comes back from backup as the key value parsed in
                // restorePartition, so built and restored partitions share map keys.
                partitionIdx = partitionMember.getDataHandlerIdx( );
                nameForStats = partitionMember.getName( OlapNameContext.DEFAULT_VALUES );
            }
        }

        // Fast path without a lock. On a miss, createPartition checks the map again under the
        // lock, so concurrent misses still create the partition only once.
        M_FactsLocalLevelPartition partition = partitions.get( partitionIdx );
        if ( null == partition )
        {
            partition = createPartition( context,
                                         nameForStats,
                                         partitionIdx );
        }
        return partition;
    }

    /**
     * Overload for callers that already know the index and name. It uses the same
     * check-then-create sequence as above.
     */
    public M_FactsLocalPartition getOrCreatePartition(
        OlapBuilderFactContext context,
        int partitionIdx,
        String nameForStats)
    {
        M_FactsLocalLevelPartition partition = partitions.get( partitionIdx );
        if ( null == partition )
        {
            partition = createPartition( context,
                                         nameForStats,
                                         partitionIdx );
        }
        return partition;
    }

    private M_FactsLocalLevelPartition createPartition(
        OlapBuilderFactContext context,
        String nameForStats,
        int partitionIdx)
    {
        // Serialises creation with restorePartition. Two threads missing the same index get the
        // same partition object, and the cluster partition is registered only once.
        synchronized ( partitions )
        {
            M_FactsLocalLevelPartition partition = partitions.get( partitionIdx );
            if ( null == partition )
            {
                partition = new M_FactsLocalLevelPartition( nameForStats,
                                                            partitionIdx );
                // The cluster partition is created before the map entry. If this call throws,
                // nothing is stored and a later call tries again.
                createClusterPartition( context,
                                        partition );
                partitions.put( partitionIdx,
                                partition );
            }
            return partition;
        }
    }

    @Override
    public void restorePartition(
        OlapBuilderFactContext context,
        int backupID,
        String nameForStats,
        OlapBuilderInputType keyInputType,
        String keyValue)
    {
        // Same lock as createPartition, so a restore cannot race with lazy creation of the same
        // index.
        synchronized ( partitions )
        {
            // partition already created ? Note key is a precomputed entity hand. idx
            int partitionIdx = Integer.valueOf( keyValue );
            // The key value must be a decimal integer; otherwise Integer.valueOf throws
            // NumberFormatException before the map is touched.
            M_FactsLocalLevelPartition partition = partitions.get( partitionIdx );
            // Each index may be restored only once, and restoring onto an index that already
            // exists is an error rather than a replacement.
            if ( null != partition )
            {
                throw new RuntimeException( "internal error: restore duplicated (level) partition [" + nameForStats+ "] [" + name + "]" );
            }
            // Unlike the build path, this constructor also keeps the backup ID of the partition.
            partition = new M_FactsLocalLevelPartition( backupID,
                                                        nameForStats,
                                                        partitionIdx );
            createClusterPartition( context,
                                    partition );
            partitions.put( partitionIdx,
                            partition );
        }
    }

    @Override
    public boolean adoptPartitions(
        OlapBuilderLoadEntityContext context,
        OlapBuilderContext bContext,
        S_SchemaRef schemaRef,
        S_CubeRef cubeRef,
        S_MeasureGroupRef measureGroupRef,
        M_FactsLocalPartitions loadedPartitions)
    {
        // Only another level-partitioned instance can be adopted; mixing partitioning kinds
        // throws.
        if ( loadedPartitions instanceof M_FactsLocalLevelPartitions )
        {
            final boolean adopted =  doAdoptPartitions( context,
                                                        bContext,
                                                        schemaRef,
                                                        cubeRef,
                                                        measureGroupRef,
                                                        (M_FactsLocalLevelPartitions)loadedPartitions );
            return adopted;
        }
        throw new RuntimeException( "internal error: (adopt-partitions) [" + name + "] inconsistent usage (" + this.getClass( ).getSimpleName( ) + "/" + loadedPartitions.getClass( ).getSimpleName( ) + ")" );
    }

    private boolean doAdoptPartitions(
        OlapBuilderLoadEntityContext context,
        OlapBuilderContext bContext,
        S_SchemaRef schemaRef,
        S_CubeRef cubeRef,
        S_MeasureGroupRef measureGroupRef,
        M_FactsLocalLevelPartitions loadedPartitions)
    {
        final Logger schemaLogger = context.getSchemaLogger( );
        if ( schemaLogger.isInfoEnabled( ) )
        {
            schemaLogger.info( "[schema] " + context.commandForLogsAndErrors( ) + " facts manager adopting (level) partitions [" + name + "]" );
        }

        // check
        if ( !partitioningLevel.equals( loadedPartitions.partitioningLevel ) )
        {
            // should not occur
            throw new RuntimeException( "internal error: inconsistent loaded (level) partition (level mismatch) (" + partitioningLevel.getNameX( ) + "/" + loadedPartitions.partitioningLevel.getNameX( ) + ")" );
        }

        // Becomes true once any existing partition was dropped or any loaded partition taken over.
        // That value is returned to the caller.
        boolean adopted = false;

        // delete all if measure group loaded
        if ( context.isLoadMeasureGroup( ) )
        {
            // On a measure-group load, each current partition is counted as reloaded, the map is
            // emptied, and the measure group's unresolved rows and engine data are removed before
            // the loaded ones are merged. An empty map skips all of this.
            if ( !partitions.isEmpty( ) )
            {
                schemaLogger.info( "[schema] " + context.commandForLogsAndErrors( ) + " facts manager adopting (level) delete all partitions [" + partitions.size( ) + "]" );
                for ( M_FactsLocalLevelPartition partition : partitions.values( ) )
                {
                    context.registerAsReLoadedPartition( partition.getNameForStats( ) );
                }
                partitions.clear( );

                context.adoptUnresolvedRowsRemoveMeasureGroup( bContext,
                                                               measureGroup );
                engine.unloadMeasureGroup( schemaRef,
                                           cubeRef,
                                           measureGroupRef );
                adopted = true;
            }
        }

        // load the loaded partitions
        final Collection<M_FactsLocalLevelPartition> loadedPartitions_ = loadedPartitions.partitions.values( );
        // Each loaded partition replaces the one at the same index or is added. For example, with
        // current 3 and 5, loaded 5 and 9, and no measure-group load, 5 is replaced and counted as
        // reloaded, 9 is new, and 3 is kept.
        for ( M_FactsLocalLevelPartition loadedPartition : loadedPartitions_ )
        {
            if ( null == loadedPartition )
            {
                continue;
            }
            // current level partition exists ?
            final M_FactsLocalLevelPartition partition = partitions.get( loadedPartition.getPartitionIdx( ) );

            if ( schemaLogger.isInfoEnabled( ) )
            {
                schemaLogger.info( "[schema] " + context.commandForLogsAndErrors( ) + " facts manager adopting (level) partition [" + loadedPartition.getNameForStats( ) + "] [existing:" + (partition != null ) + "]" );
            }

            // The engine receives the old page ref, or null when the index is new, together with
            // the new one. After a measure-group load this is always null, because the map was
            // just cleared.
            final S_FactPageRef partitionRef = partition != null ? partition.getFactsPageRef( ) : null;
            final S_FactPageRef loadedPartitionRef = loadedPartition.getFactsPageRef( );

            engine.adoptPartitions( schemaRef,
                                    cubeRef,
                                    measureGroupRef,
                                    partitionRef,
                                    loadedPartitionRef );

            // The map entry is switched only after the engine has taken over the pages.
            partitions.put( loadedPartition.getPartitionIdx( ),
                            loadedPartition );

            // stats
            if ( null != partition )
            {
                // Stats use the replaced partition's name for reloads and the loaded partition's
                // name for new ones.
                context.registerAsReLoadedPartition( partition.getNameForStats( ) );
            }
            else
            {
                context.registerAsNewPartition( loadedPartition.getNameForStats( ) );
            }
            adopted = true;
        }

        // adopt unresolved rows tables
        context.adoptUnresolvedRows1( bContext,
                                      measureGroup,
                                      null );

        // Emptying the source instance leaves the adopted partitions owned by this manager alone.
        loadedPartitions.partitions.clear( );

        return adopted;
    }

    @Override
    public boolean unloadPartitions(
        OlapBuilderUnloadPartitionsContext context,
        S_SchemaRef schemaRef,
        S_CubeRef cubeRef,
        S_MeasureGroupRef measureGroupRef,
        List<String> partitionKeys)
    {
        // Level partitions cannot be unloaded by a key list, so any call is an internal error.
        throw new RuntimeException( "internal error: unexpected level-partitions measure group [" + name + "]" );
    }

    @Override
    public void clearOnIncrLoadFullReload(
        OlapBuilderContext context,
        S_SchemaRef schemaRef,
        S_CubeRef cubeRef,
        S_MeasureGroupRef measureGroupRef)
    {
        // Drops every partition from the map and then clears the engine's data. Partitions are
        // recreated on demand by the next getOrCreatePartition or restorePartition.
        final IOlapContextLoggers loggers = context.getLoggers( );
        Logger logger = loggers.schema( );
        if ( logger.isInfoEnabled( ) )
        {
            logger.info( "[schema] schema [" + measureGroup.getSchemaName( ) + "] cube [" + measureGroup.getCubeName( ) + "] facts [" + measureGroup.getMeasureGroupName( ) + "] clear-on-incr-load-full-reload (level)" );
        }

        // reset all partitions
        partitions.clear( );

        // clear data engine
        engine.clearOnIncrLoadFullReload( schemaRef,
                                          cubeRef,
                                          measureGroupRef );
    }
}
