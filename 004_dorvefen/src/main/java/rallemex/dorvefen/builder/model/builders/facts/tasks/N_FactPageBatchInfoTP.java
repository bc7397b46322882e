/*
 * Table-partitioned variant of the no-partition batch. Rows are collected exactly as in the
 * parent, but the target fact page is found through the table partition that matches partitionKey.
 * resolvePartitions must still run before addFactsRows.
 */
package rallemex.dorvefen.builder.model.builders.facts.tasks;

import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartitions;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalTablePartitions;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.node.schema.N_Schema;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_FactPageBatchInfoTP extends N_FactPageBatchInfoNP
{
    /**
     * May be null; it is passed unchanged to the partition lookup.
     */
    private final IOlapBuilderTablePartitionKey partitionKey;
    /**
     * Separate from the parent's private field of the same name, so only this class's methods see
     * the value set here.
     */
    private S_FactPageRef factsPageRef;

    public N_FactPageBatchInfoTP(int batchMaxRowCount, List<Integer> indexingHierarchyIndices, OlapMeasureMember[] measureMembers,
            @Nullable IOlapBuilderTablePartitionKey partitionKey, int hierarchyCount)
    {
        super(batchMaxRowCount, indexingHierarchyIndices, measureMembers, hierarchyCount);

        this.partitionKey = partitionKey;
    }

    @Override
    public void resolvePartitions(OlapBuilderFactContext context, M_FactsLocalPartitions partitions)
    {
        // The cast throws ClassCastException unless the table uses table partitions; the partition
        // for partitionKey is then fetched from them.
        M_FactsLocalTablePartitions tablePartitions = (M_FactsLocalTablePartitions) partitions;
        M_FactsLocalPartition partition = tablePartitions.getOrCreatePartition(context, partitionKey, null);

        factsPageRef = partition.getFactsPageRef();
    }

    @Override
    public void addFactsRows(@Nullable OlapSchemaFactsBuilderStats stats, N_BuildSchemaContext schemaContext,
            N_BuildFactContext factsContext, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
            OlapFactRowAggregationType rowAggregationType)
    {
        N_Schema schema         = schemaContext.getSchema();
        // Same steps as the parent, repeated so that the page lookup reads this class's own
        // factsPageRef.
        N_FactPage factPage     = schema.getFactPage(factsContext, cubeRef, measureGroupRef, factsPageRef);

        // The hierarchy infos and measure rows are the parent's protected fields, filled by the
        // inherited row callbacks.
        N_FactPageBatchHierarchiesInfo info = new N_FactPageBatchHierarchiesInfo(indexingHierarchyIndices, factsPageRef,
                hierarchyInfos, measureMembers, measures);

        factPage.addFactsRows(schemaContext, stats, rowAggregationType, info);
    }
}
