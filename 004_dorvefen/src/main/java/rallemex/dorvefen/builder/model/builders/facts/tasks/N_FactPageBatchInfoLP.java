/*
 * Splits a batch of fact rows by each row's ancestor at a chosen level of the partitioning
 * hierarchy, keeping a separate row store per partition. For each row, resolveLevelPartition finds
 * or creates the PartitionInfo keyed by that ancestor's data handler index and name, and the row
 * calls cast the opaque object back and forward to it. resolvePartitions must run before
 * addFactsRows, because it sets each partition's fact page ref. addFactsRows then wraps each
 * partition's hierarchies and measures in an N_FactPageBatchHierarchiesInfo and adds them to that
 * page.
 */
package rallemex.dorvefen.builder.model.builders.facts.tasks;

import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalLevelPartitions;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartitions;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.node.schema.N_Schema;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class N_FactPageBatchInfoLP extends N_FactPageBatchInfo {
    private final OlapDimension partitioningDimension;
    private final int partitioningDimensionIndex;
    private final OlapLevel partitioningLevel;
    private final int hierarchyCount;
    /**
     * The key uses both the name and the index, so two ancestors with the same index but different
     * names become separate partitions.
     */
    private final Map<PartitionKey, PartitionInfo> partitions;

    public N_FactPageBatchInfoLP(int batchMaxRowCount, List<Integer> indexingHierarchyIndices, OlapMeasureMember[] measureMembers, OlapDimension partitioningDimension, int partitioningDimensionIndex, OlapLevel partitioningLevel, int hierarchyCount) {
        super(batchMaxRowCount, indexingHierarchyIndices, measureMembers);
        this.partitioningDimension = partitioningDimension;
        this.partitioningDimensionIndex = partitioningDimensionIndex;
        this.partitioningLevel = partitioningLevel;
        this.hierarchyCount = hierarchyCount;
        partitions = new HashMap<>();
    }

    @Override
    public boolean hasData() {
        // Only a partition that received measures counts. A partition holding members but no
        // measures does not make this method return true.
        if (!partitions.isEmpty()) {
            for (PartitionInfo partitionInfo : partitions.values()) {
                if (partitionInfo.hasData()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isLevelPartitioning() {
        return true;
    }

    @Override
    public int getLevelPartitioningDimensionIndex() {
        return partitioningDimensionIndex;
    }

    @Override
    public @Nullable Object resolveLevelPartition(OlapBuilderFactBuilder builder, OlapMember[] members) {
        // If no member of the row belongs to the partitioning hierarchy, or the matching member
        // has no ancestor at the level, the key is ("n/a", 0), and all such rows share one
        // partition. If several members match, the last one decides.
        String nameForStats = "n/a";
        int partitionIdx = 0;
        for (int ii = 0; ii < members.length; ii++) {
            OlapMember member = members[ii];
            if (member.getHierarchy() == partitioningLevel.getHierarchy()) {
                OlapMember partitionMember = member.getAncestor(partitioningLevel);
                if (partitionMember == null) {
                    partitionIdx = 0;
                    nameForStats = "n/a";
                } else {
                    partitionIdx = partitionMember.getDataHandlerIdx();
                    nameForStats = partitionMember.getName(OlapNameContext.DEFAULT_VALUES);
                }
            }
        }
        N_FactPageBatchInfoLP.PartitionKey partitionKey = new N_FactPageBatchInfoLP.PartitionKey(nameForStats, partitionIdx);
        // Rows with equal keys get the same PartitionInfo, so row indices are counted separately
        // within each partition.
        PartitionInfo partition = partitions.computeIfAbsent(partitionKey, k -> new PartitionInfo(partitionKey, hierarchyCount));
        return partition;
    }

    @Override
    public int onRowStarted(@Nullable Object levelPartition) {
        // The object must be one returned by this instance's resolveLevelPartition. Anything else
        // fails the cast, and null fails on the call.
        N_FactPageBatchInfoLP.PartitionInfo partition = (N_FactPageBatchInfoLP.PartitionInfo) levelPartition;
        return partition.onRowStarted();
    }

    @Override
    public void addMember(@Nullable Object levelPartition, OlapMember member, int rowIndex) {
        N_FactPageBatchInfoLP.PartitionInfo partition = (N_FactPageBatchInfoLP.PartitionInfo) levelPartition;
        partition.addMember(member, rowIndex);
    }

    @Override
    public void clearMember(@Nullable Object levelPartition, OlapDimension dimension, int rowIndex) {
        N_FactPageBatchInfoLP.PartitionInfo partition = (N_FactPageBatchInfoLP.PartitionInfo) levelPartition;
        partition.clearMember(dimension, rowIndex);
    }

    @Override
    public void addMeasures(@Nullable Object levelPartition, Object[] measures, int rowIndex) {
        N_FactPageBatchInfoLP.PartitionInfo partition = (N_FactPageBatchInfoLP.PartitionInfo) levelPartition;
        partition.addMeasures(measures, rowIndex);
    }

    @Override
    public void onRowAdded(@Nullable Object levelPartition) {
        N_FactPageBatchInfoLP.PartitionInfo partition = (N_FactPageBatchInfoLP.PartitionInfo) levelPartition;
        partition.onRowAdded();
    }

    @Override
    public void resolvePartitions(OlapBuilderFactContext context, M_FactsLocalPartitions partitions_) {
        // The cast requires level partitions here, matching isLevelPartitioning returning true.
        M_FactsLocalLevelPartitions partitions = (M_FactsLocalLevelPartitions) partitions_;
        for (N_FactPageBatchInfoLP.PartitionInfo partitionInfo : this.partitions.values()) {
            N_FactPageBatchInfoLP.PartitionKey partitionKey = partitionInfo.partitionKey;
            int partitionIdx = partitionKey.partitionIdx;
            String nameForStats = partitionKey.nameForStats;
            M_FactsLocalPartition partition = partitions.getOrCreatePartition(context, partitionIdx, nameForStats);
            // The ref stored here is the one addFactsRows later uses to fetch the fact page, so
            // this method must run first.
            partitionInfo.factsPageRef = partition.getFactsPageRef();
        }
    }


    @Override
    public void addFactsRows(@Nullable OlapSchemaFactsBuilderStats stats, N_BuildSchemaContext schemaContext, N_BuildFactContext factsContext, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, OlapFactRowAggregationType rowAggregationType) {
        N_Schema schema = schemaContext.getSchema();
        // Every partition in the map is sent to its page, not only the ones for which hasData is
        // true.
        for (N_FactPageBatchInfoLP.PartitionInfo partitionInfo : partitions.values()) {
            N_FactPage factPage = schema.getFactPage(factsContext, cubeRef, measureGroupRef, partitionInfo.factsPageRef);
            N_FactPageBatchHierarchiesInfo info = new N_FactPageBatchHierarchiesInfo(indexingHierarchyIndices, partitionInfo.factsPageRef, partitionInfo.hierarchyInfos, measureMembers, partitionInfo.measures);
            factPage.addFactsRows(
                    schemaContext,
                    stats,
                    rowAggregationType,
                    info
            );
        }
    }

    static class PartitionKey {
        final String nameForStats;
        final int partitionIdx;

        PartitionKey(String nameForStats, int partitionIdx) {
            this.nameForStats = nameForStats;
            this.partitionIdx = partitionIdx;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares both the index and the name, consistent with hashCode, so lookups
            // through computeIfAbsent match on both fields.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            N_FactPageBatchInfoLP.PartitionKey that = (N_FactPageBatchInfoLP.PartitionKey) o;
            return partitionIdx == that.partitionIdx &&
                   Objects.equals(nameForStats, that.nameForStats);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nameForStats, partitionIdx);
        }
    }


    /**
     * PartitionInfo is non-static because each new hierarchy info is sized from the outer
     * batchMaxRowCount.
     */
    class PartitionInfo {
        final N_FactPageBatchInfoLP.PartitionKey partitionKey;
        final N_FactPageBatchHierarchyInfo[] hierarchyInfos;
        final List<Object[]> measures;
        /**
         * Starts at 0 and grows only in onRowAdded, so onRowStarted returns the same index until
         * the row is committed. For example, after two committed rows the next start returns 2.
         */
        int nextRowIndex;
        S_FactPageRef factsPageRef;

        PartitionInfo(N_FactPageBatchInfoLP.PartitionKey partitionKey, int hierarchyCount) {
            this.partitionKey = partitionKey;
            this.hierarchyInfos = new N_FactPageBatchHierarchyInfo[hierarchyCount];
            this.measures = new ArrayList<>();
        }

        boolean hasData() {
            return !measures.isEmpty();
        }

        int onRowStarted() {
            return nextRowIndex;
        }

        void addMember(OlapMember member, int rowIndex) {
            // The tuple dimensionality index picks the slot in hierarchyInfos, so it must be below
            // hierarchyCount. Unlike clearMember, this path has no bounds check.
            int hierarchyIndex = member.getTupleDimensionalityIndex();
            int levelIndex = member.getLevel().getDepth();
            N_FactPageBatchHierarchyInfo hierarchy = computeHierarchyIfAbsent(hierarchyIndex);
            // A root member is still recorded in the rows, but it adds no level.
            if (levelIndex != -1) { // skip root
                hierarchy.addLevel(levelIndex);
            }
            hierarchy.addRow(member, rowIndex);
        }

        void clearMember(OlapDimension dimension, int rowIndex) {
            List<OlapHierarchy> hierarchies = dimension.getHierarchies();
            for (OlapHierarchy hierarchy : hierarchies) {
                int hierarchyIndex = hierarchy.getTupleDimensionalityIndex();
                // Hierarchies with an out-of-range index, or that this partition never touched,
                // have nothing to clear and are skipped.
                if (hierarchyIndex < hierarchyInfos.length) {
                    N_FactPageBatchHierarchyInfo info = hierarchyInfos[hierarchyIndex];
                    if (info != null) {
                        info.clearRow(rowIndex);
                    }
                }
            }
        }

        void addMeasures(Object[] measures, int rowIndex) {
            // Measures are appended in call order, so a list position equals the row index only
            // when each row adds its measures once, in order.
            this.measures.add(measures);
        }

        void onRowAdded() {
            nextRowIndex++;
        }

        N_FactPageBatchHierarchyInfo computeHierarchyIfAbsent(int hierarchyIndex) {
            N_FactPageBatchHierarchyInfo hierarchy = hierarchyInfos[hierarchyIndex];
            if (hierarchy == null) {
                // Each hierarchy info's bitsets are sized to the whole batch maximum, not to this
                // partition's row count, so any row index below batchMaxRowCount fits.
                hierarchy = new N_FactPageBatchHierarchyInfo(hierarchyIndex, batchMaxRowCount);
                hierarchyInfos[hierarchyIndex] = hierarchy;
            }
            return hierarchy;
        }
    }

}
