package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapVisitor;

import java.util.List;

/**
 * The rows of a tuple in each partition of a measure group: visitor ii walks the rows of page ii.
 */
public class N_PartitionedBitmap {

    /**
     * Index-aligned with partitions: both must have the same length.
     */
    private final OlapBitmapVisitor[] visitors;
    private final List<N_FactPage> partitions;

    public N_PartitionedBitmap(OlapBitmapVisitor[] visitors, List<N_FactPage> partitions) {
        this.visitors = visitors;
        this.partitions = partitions;
    }

    /**
     * Each partition's rows go to the processor the partitioned processor creates for it; pages
     * without rows are skipped.
     */
    public void apply(N_PartitionedProcessor processor) {
        for (int ii = 0; ii < visitors.length; ii++) {
            OlapBitmapVisitor visitor = visitors[ii];
            // Empty pages never get a processor, so lazy set-up in the processor sees only pages
            // with rows.
            if (visitor.isEmpty()) {
                continue;
            }
            OlapFactsAggregationProcessor partitionProcessor = processor.createPartitionProcessor(ii);
            // The page is announced before its rows are applied.
            partitionProcessor.processingPartitionedFactPage(partitions.get(ii));
            visitor.apply(partitionProcessor);
        }
    }
}
