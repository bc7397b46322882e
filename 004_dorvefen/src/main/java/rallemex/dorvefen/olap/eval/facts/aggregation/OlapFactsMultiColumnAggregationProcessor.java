package rallemex.dorvefen.olap.eval.facts.aggregation;

import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * Feeds the values of each fact column to its own aggregator (measures vector).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class OlapFactsMultiColumnAggregationProcessor extends OlapFactsAggregationProcessor {
    // Holds one aggregator per column. The aggregator at index ii receives the values of
    // columns[ii], so both must list the columns in the same order.
    private final OlapScalarEntityFactColumn.MultiColumnAggregator aggregator;
    private final OlapScalarEntityFactColumn[] columns;

    public OlapFactsMultiColumnAggregationProcessor(OlapScalarEntityFactColumn.MultiColumnAggregator aggregator, OlapScalarEntityFactColumn[] columns) {
        this.aggregator = aggregator;
        this.columns = columns;
    }

    @Override
    public void processingPartitionedFactPage(N_FactPage factPage) {
        // The page goes once to the multi-column aggregator, not to each column separately.
        aggregator.aggregateFactPage(factPage);
    }

    @Override
    public boolean onRange(int startRowId, int endRowId) {
        for (int ii = 0; ii < columns.length; ii++) {
            // Every column sees the same rows, so all measures of the vector cover the same facts.
            columns[ii].aggregateRange(aggregator.getAggregator(ii), startRowId, endRowId);
        }
        return true;
    }

    @Override
    public boolean onBlock(int blockStartRowId, int block) {
        for (int ii = 0; ii < columns.length; ii++) {
            columns[ii].aggregateBlock(aggregator.getAggregator(ii), blockStartRowId, block);
        }
        return true;
    }

    @Override
    public boolean onPoint(int point) {
        for (int ii = 0; ii < columns.length; ii++) {
            columns[ii].aggregatePoint(aggregator.getAggregator(ii), point);
        }
        return true;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return aggregator.asScalarEntity();
    }
}
