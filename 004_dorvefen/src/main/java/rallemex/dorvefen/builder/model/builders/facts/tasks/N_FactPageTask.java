/*
 * Runs one unit of work that writes a batch of fact rows into a fact page. An index task works on
 * a single hierarchy: it appends each member's row bitmap to the page's bitmap container at a
 * given row offset. A non-index task appends reverse-index values and measure values to the page's
 * columns. process returns the batch row count whether or not work was done, so the caller can
 * advance its row offset by the same amount every time.
 */
package rallemex.dorvefen.builder.model.builders.facts.tasks;

import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.node.context.N_FastCrossjoinReverseIndexContext;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureIndex;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.List;
import java.util.Set;

public class N_FactPageTask
{
    protected final N_FactPage page;
    /**
     * True for a hierarchy bitmap task, false for the facts column task.
     */
    protected final boolean index;
    protected final int hierarchyIdx;
    /**
     * Read only by index tasks: false means the batch has nothing for this hierarchy, so process
     * skips the work but still reports the rows.
     */
    protected final boolean hasData;

    private final N_FactPageBatchHierarchiesInfo batch;

    public N_FactPageTask(N_FactPage page, N_FactPageBatchHierarchiesInfo batch, boolean index, int hierarchyIdx, boolean hasData)
    {
        this.page = page;
        this.batch = batch;
        this.index = index;
        this.hierarchyIdx = hierarchyIdx;
        this.hasData = hasData;
    }

    public int getHierarchyIdx()
    {
        return hierarchyIdx;
    }

    public int process(N_CancellingContext context, int rowOffset)
    {
        // A cancelled build still returns the full row count, so the offsets kept by the caller
        // stay aligned across queues.
        if (context.isCancelling())
        {
            return batch.getBatchRowCount();
        }

        if (index)
        {
            if (hasData)
            {
                processHierarchy(context, rowOffset);
            }
        }
        else
        {
            processFactsColumns(context, rowOffset);
        }

        return batch.getBatchRowCount();
    }

    private void processHierarchy(N_CancellingContext context, int rowOffset)
    {
        N_FactPageBatchHierarchyInfo hierarchy = batch.getHierarchy(hierarchyIdx);

        // hierarchy
        N_FactPageBitmapGutsContainer bitmapContainer = page.getBitmapContainer();
        // Levels are registered before any member bitmap is appended.
        bitmapContainer.registerIndexingLevels(hierarchyIdx, hierarchy.getLevels());

        // Each member's row bitmap for this batch is passed with the same rowOffset, the page row
        // at which this batch starts.
        hierarchy.forEachEntry((memberIdx, rowBitmap) ->
        {
            // append the batch rows of each member to its bitmap
            bitmapContainer.appendToMemberBitmap(hierarchyIdx, memberIdx, rowBitmap, rowOffset);

            // Returning true keeps the iteration going over every member.
            return true;
        });
    }

    private void processFactsColumns(N_CancellingContext context, int rowOffset)
    {
        OlapMeasureMember[] measureMembers  = batch.getMeasureMembers();
        List<Object[]> measures             = batch.getMeasures();
        int batchRowCount                   = batch.getBatchRowCount();

        // reverse index column
        Set<S_HierarchyDef> tableHierarchyIdx = page.getBaseHierarchiesWithReverseIndex();

        // Reverse-index columns are filled before measure values; base hierarchies without such a
        // column are skipped.
        tableHierarchyIdx.forEach(baseHierarchy ->
        {
            int baseHierIdx = baseHierarchy.getTupleDimensionalityIndex();

            OlapScalarEntityFactColumn reverseIndexColumn = page.getReverseIndexColumn(baseHierIdx);
            if (reverseIndexColumn == null)
            {
                return;
            }

            // The result is used without a null check, so every base hierarchy with a
            // reverse-index column needs an info in the batch.
            N_FactPageBatchHierarchyInfo batchForHier = batch.getHierarchy(baseHierIdx);

            // invalidate hierarchy
            if (batchForHier.isInvalidForMemberIdxByRow())
            {
                N_FastCrossjoinReverseIndexContext.LOGGER
                        .error("Hierarchy [" + baseHierIdx + "] in facts invalidated in Measure Group " +
                                page.getMeasureGroupDef().getName());
                // An invalidated hierarchy gets no values for this batch; the page drops its
                // reverse-index map instead.
                page.invalidateReverseIndexMap(baseHierIdx);
            }
            else
            {
                // Each entry is decremented by one before it is appended, e.g. 7 is stored as 6; a
                // null array appends nothing for this batch.
                int[] memberDataHandlerIdx = batchForHier.memberDataHandlerIdx;
                if (memberDataHandlerIdx != null)
                {
                    for (int i = 0; i < memberDataHandlerIdx.length; i++)
                    {
                        int dataHandlerIdx = memberDataHandlerIdx[i] - 1;
                        reverseIndexColumn.addNewValue(dataHandlerIdx);
                    }
                }
            }
        });

        // facts storage
        for (int measureIdx = 0; !context.isCancelling() && measureIdx < measureMembers.length; measureIdx++)
        {
            // Cancellation is checked before each measure, so a cancelled build stops between
            // columns, never inside one.
            OlapMeasureMember measure = measureMembers[measureIdx];
            S_MeasureIndex index = measure.getMeasureIndex();

            // Alias measures own no column and are skipped; their positions in each row array are
            // ignored.
            if (!index.isAlias())
            {
                OlapScalarEntityFactColumn column = page.getFacts(index.getFactsColumnIndex());

                if (column == null)
                {
                    throw new RuntimeException("internal error: missing facts column [" + page.getNameForStats() +
                            "] [" + measureIdx + "] [" + measure.getNameX() + "] [" + index.getDefIndex() + "] [" +
                            index.getFactsColumnIndex() + "]");
                }

                // Fixed ceiling on a column's row count; a batch that would cross it is rejected
                // before any of its values is written.
                int maxColumnRowCount = 1040187422;
                int rowColumnCount    = column.size();

                // E.g. a column already holding ten rows fewer than the ceiling throws for a batch
                // of 20 rows.
                if (rowColumnCount + batchRowCount > maxColumnRowCount)
                {
                    throw new IndexOutOfBoundsException("max. size exceeded [maxColumnRowCount:" + maxColumnRowCount +
                            "] [columnRowCount:" + rowColumnCount +"] [batchRowCount:" + batchRowCount + "] for column : "+
                            column.getId().toStringForError());
                }

                // Values go to the column's end in row order, so the column grows in the order
                // tasks are processed; row i takes position measureIdx of the i-th measure array.
                for (int row = 0; row < batchRowCount; row++)
                {
                    Object[] measureValues  = measures.get(row);
                    Object value            = measureValues[measureIdx];
                    column.addNewValue(value);
                }
            }
        }
    }
}
