/*
 * Abstract collector of the fact rows in one batch, holding the batch's maximum row count, the
 * indexing hierarchy indices and the measure members. For each row, a caller resolves a partition
 * object from the row's members, takes the row index from onRowStarted, fills the row with
 * addMember, clearMember and addMeasures, and closes it with onRowAdded. resolvePartitions and
 * addFactsRows then bind the batch to fact pages and push the rows. The partition object is opaque
 * here; only the subclass that created it reads it.
 */
package rallemex.dorvefen.builder.model.builders.facts.tasks;

import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartitions;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class N_FactPageBatchInfo {
    protected final int batchMaxRowCount;
    protected final List<Integer> indexingHierarchyIndices;
    protected final OlapMeasureMember[] measureMembers;

    public N_FactPageBatchInfo(int batchMaxRowCount, List<Integer> indexingHierarchyIndices, OlapMeasureMember[] measureMembers) {
        this.batchMaxRowCount = batchMaxRowCount;
        this.indexingHierarchyIndices = indexingHierarchyIndices;
        this.measureMembers = measureMembers;
    }

    public abstract boolean hasData();

    // By default (!!!) is single partition
    public boolean isLevelPartitioning() {
        // In the default single-partition mode, there is no partitioning dimension, so the index
        // is -1, and resolveLevelPartition returns null. The partition object handed back for each
        // row is therefore null.
        return false;
    }

    public int getLevelPartitioningDimensionIndex() {
        return -1;
    }

    public @Nullable Object resolveLevelPartition(OlapBuilderFactBuilder builder, OlapMember[] members) {
        return null;
    }

    public abstract int onRowStarted(@Nullable Object levelPartition);

    public abstract void addMember(@Nullable Object levelPartition, OlapMember member, int rowIndex);

    public abstract void clearMember(@Nullable Object levelPartition, OlapDimension dimension, int rowIndex);

    public abstract void addMeasures(@Nullable Object levelPartition, Object[] measures, int rowIndex);

    public abstract void onRowAdded(@Nullable Object levelPartition);

    public abstract void resolvePartitions(OlapBuilderFactContext context, M_FactsLocalPartitions partitions);

    public abstract void addFactsRows(@Nullable OlapSchemaFactsBuilderStats stats, N_BuildSchemaContext schemaContext, N_BuildFactContext factsContext, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, OlapFactRowAggregationType rowAggregationType);
}
