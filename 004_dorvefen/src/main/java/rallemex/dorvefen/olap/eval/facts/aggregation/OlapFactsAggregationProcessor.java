package rallemex.dorvefen.olap.eval.facts.aggregation;

import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCallback;

/**
 * Aggregates the fact rows given by a bitmap walk (ranges, blocks, points) and gives the
 * aggregated value.
 */
public abstract class OlapFactsAggregationProcessor implements OlapBitmapCallback {
    /**
     * Called before the rows of the page are given.
     */
    public void processingPartitionedFactPage(N_FactPage factPage) {
    }

    /**
     * The value aggregated from the rows given so far, in the form used by the evaluation.
     */
    public abstract OlapScalarEntity asScalarEntity();
}
