package rallemex.dorvefen.olap.eval.facts.aggregation;

import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * Feeds the values of one fact column to its aggregator.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class OlapFactsSingleColumnAggregationProcessor extends OlapFactsAggregationProcessor {
    // Receives the values of the one column for every range, block and point of the walk.
    private final OlapScalarEntityFactColumn.Aggregator aggregator;
    private final OlapScalarEntityFactColumn column;

    public OlapFactsSingleColumnAggregationProcessor(OlapScalarEntityFactColumn.Aggregator aggregator, OlapScalarEntityFactColumn column) {
        this.aggregator = aggregator;
        this.column = column;
    }

    @Override
    public void processingPartitionedFactPage(N_FactPage factPage) {
        // The page reaches the aggregator before its rows come through onRange, onBlock and
        // onPoint.
        aggregator.aggregateFactPage(factPage);
    }

    @Override
    public boolean onRange(int startRowId, int endRowId) {
        column.aggregateRange(aggregator, startRowId, endRowId);
        // Always true, like onBlock and onPoint: no rows are refused.
        return true;
    }

    @Override
    public boolean onBlock(int blockStartRowId, int block) {
        column.aggregateBlock(aggregator, blockStartRowId, block);
        return true;
    }

    @Override
    public boolean onPoint(int point) {
        column.aggregatePoint(aggregator, point);
        return true;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return aggregator.asScalarEntity();
    }
}
