/*
 * Counts distinct long values by forwarding everything to the bit-set distinct-count aggregator.
 */
package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnDistinctCountLongAggregator extends OlapScalarEntityFactColumn.Aggregator {

    /**
     * The wrapped aggregator's one-shot read carries over: asScalarEntity can only be called once
     * here too.
     */
    private final OlapFactColumnDistinctCountIntAggregator aggregator = new OlapFactColumnDistinctCountIntAggregator();

    @Override
    public void aggregate(long value) {
        aggregator.aggregate(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return aggregator.asScalarEntity();
    }
}
