/*
 * Collects one batch of fact rows for a measure group with no partitioning, then hands the batch
 * to a fact page. A row is built in four steps: onRowStarted gives its index, addMember and
 * clearMember record hierarchy members, addMeasures is called once with the row's measure values,
 * and onRowAdded advances the index. Member data is kept in per-hierarchy infos, indexed by tuple
 * dimensionality index and created on first use. Measure arrays sit in a list whose position is
 * the row number. resolvePartitions must run before addFactsRows, because it sets the page
 * reference that addFactsRows looks up.
 */
package rallemex.dorvefen.builder.model.builders.facts.tasks;

import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalNoPartitions;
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
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_FactPageBatchInfoNP extends N_FactPageBatchInfo
{
    /**
     * One slot per hierarchy, sized by hierarchyCount; a slot stays null until a member of that
     * hierarchy is added.
     */
    protected final N_FactPageBatchHierarchyInfo[] hierarchyInfos;
    /**
     * One array per row, in the order addMeasures was called; the rowIndex argument is not used,
     * so list position alone gives the row.
     */
    protected final List<Object[]> measures;

    private int nextRowIndex;
    private S_FactPageRef factsPageRef;

    public N_FactPageBatchInfoNP(int batchMaxRowCount, List<Integer> indexingHierarchyIndices, OlapMeasureMember[] measureMembers,
            int hierarchyCount)
    {
        super(batchMaxRowCount, indexingHierarchyIndices, measureMembers);
        hierarchyInfos = new N_FactPageBatchHierarchyInfo[hierarchyCount];
        measures = new ArrayList<>();
    }

    @Override
    public boolean hasData()
    {
        // True as soon as one row's measures have been added.
        return !measures.isEmpty();
    }

    @Override
    public int onRowStarted(@Nullable Object levelPartition)
    {
        // The partition argument is ignored; every row goes into this single batch, so the index
        // is just the count of completed rows.
        return nextRowIndex;
    }

    @Override
    public void addMember(@Nullable Object levelPartition, OlapMember member, int rowIndex)
    {
        // The hierarchy index must be below hierarchyCount, or the array lookup in
        // computeHierarchyIfAbsent throws.
        int hierarchyIndex = member.getTupleDimensionalityIndex();
        int levelIndex = member.getLevel().getDepth();

        N_FactPageBatchHierarchyInfo hierarchy = computeHierarchyIfAbsent(hierarchyIndex);

        // A depth of -1 records the row without registering a level.
        if (levelIndex != -1)
        {
            hierarchy.addLevel(levelIndex);
        }
        hierarchy.addRow(member, rowIndex);
    }

    @Override
    public void clearMember(@Nullable Object levelPartition, OlapDimension dimension, int rowIndex)
    {
        List<OlapHierarchy> hierarchies = dimension.getHierarchies();
        for (OlapHierarchy hierarchy : hierarchies)
        {
            int hierarchyIndex = hierarchy.getTupleDimensionalityIndex();
            // Unlike addMember, this skips hierarchies that are out of range or never received a
            // member, instead of failing.
            if (hierarchyIndex < hierarchyInfos.length)
            {
                N_FactPageBatchHierarchyInfo info = hierarchyInfos[hierarchyIndex];
                if (info != null)
                {
                    info.clearRow(rowIndex);
                }
            }
        }
    }

    @Override
    public void addMeasures(@Nullable Object levelPartition, Object[] measures, int rowIndex)
    {
        this.measures.add(measures);
    }

    @Override
    public void onRowAdded(@Nullable Object levelPartition)
    {
        // Called once per finished row; e.g. after three rows the next onRowStarted returns 3.
        nextRowIndex++;
    }

    private N_FactPageBatchHierarchyInfo computeHierarchyIfAbsent(int hierarchyIndex)
    {
        N_FactPageBatchHierarchyInfo hierarchy = hierarchyInfos[hierarchyIndex];
        if (hierarchy == null)
        {
            // Each info is created with the batch's maximum row count and stored, so later members
            // of the same hierarchy reuse it.
            hierarchy = new N_FactPageBatchHierarchyInfo(hierarchyIndex, batchMaxRowCount);
            hierarchyInfos[hierarchyIndex] = hierarchy;
        }
        return hierarchy;
    }

    @Override
    public void resolvePartitions(OlapBuilderFactContext context, M_FactsLocalPartitions partitions)
    {
        // The cast throws ClassCastException unless the table uses the no-partition store, whose
        // partition is requested with null arguments.
        M_FactsLocalNoPartitions norPartitions = (M_FactsLocalNoPartitions) partitions;
        M_FactsLocalPartition partition = norPartitions.getOrCreatePartition(context, null, null);

        factsPageRef = partition.getFactsPageRef();
    }

    @Override
    public void addFactsRows(@Nullable OlapSchemaFactsBuilderStats stats, N_BuildSchemaContext schemaContext,
            N_BuildFactContext factsContext, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
            OlapFactRowAggregationType rowAggregationType)
    {
        N_Schema schema         = schemaContext.getSchema();
        // Uses the reference set by resolvePartitions; the hierarchy infos and measure rows are
        // wrapped together and passed to the page in one call.
        N_FactPage factPage     = schema.getFactPage(factsContext, cubeRef, measureGroupRef, factsPageRef);

        N_FactPageBatchHierarchiesInfo info = new N_FactPageBatchHierarchiesInfo(indexingHierarchyIndices, factsPageRef,
                hierarchyInfos, measureMembers, measures);

        factPage.addFactsRows(schemaContext, stats, rowAggregationType, info);
    }
}
