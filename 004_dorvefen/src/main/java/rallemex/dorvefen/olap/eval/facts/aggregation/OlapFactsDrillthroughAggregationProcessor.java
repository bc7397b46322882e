/*
 * Decorator over another aggregation processor. Each range or block notification is first reported
 * to the drillthrough collector, together with the context, partition and column, and then
 * forwarded to the wrapped processor, whose boolean answer is returned. The final scalar comes
 * unchanged from the wrapped processor, so collecting rows does not alter the aggregate.
 */
package rallemex.dorvefen.olap.eval.facts.aggregation;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.facts.IOlapFactPartitionForDrillthrough;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollector;

public class OlapFactsDrillthroughAggregationProcessor extends OlapFactsAggregationProcessor {
    private final GFContext context;
    private final OlapDrillthroughCollector collector;
    private final IOlapFactPartitionForDrillthrough partition;
    private final OlapScalarEntityFactColumn column;
    private final OlapFactsAggregationProcessor decorated;

    public OlapFactsDrillthroughAggregationProcessor(GFContext context,
                                                     OlapDrillthroughCollector collector,
                                                     IOlapFactPartitionForDrillthrough partition,
                                                     OlapScalarEntityFactColumn column,
                                                     OlapFactsAggregationProcessor decorated) {
        this.context = context;
        this.collector = collector;
        this.partition = partition;
        this.column = column;
        this.decorated = decorated;
    }

    @Override
    public boolean onRange(int startRowId, int endRowId) {
        // The collector runs before forwarding, so the rows are recorded whatever the wrapped
        // processor then returns.
        collector.collectRange(context, partition, column, startRowId, endRowId);
        return decorated.onRange(startRowId, endRowId);
    }

    @Override
    public boolean onBlock(int blockStartRowId, int block) {
        // The raw block, top bit included, goes to both the collector and the wrapped processor.
        collector.collectBlock(context, partition, column, blockStartRowId, block);
        return decorated.onBlock(blockStartRowId, block);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return decorated.asScalarEntity();
    }
}
