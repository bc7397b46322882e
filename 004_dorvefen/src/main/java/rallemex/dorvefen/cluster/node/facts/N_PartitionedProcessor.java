package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.cluster.node.context.N_DrillthroughContext;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;

import java.util.List;

/**
 * Aggregates the rows of several fact pages (the partitions of a measure group) into one result:
 * one aggregation processor per partition, all feeding the same aggregator.
 */
public abstract class N_PartitionedProcessor {

    protected final N_DrillthroughContext dtContext;
    protected final List<N_FactPage> partitions;

    protected N_PartitionedProcessor(N_DrillthroughContext dtContext, List<N_FactPage> partitions) {
        this.dtContext = dtContext;
        this.partitions = partitions;
    }

    /**
     * Called once per partition with rows; partitionIdx indexes partitions.
     */
    public abstract OlapFactsAggregationProcessor createPartitionProcessor(int partitionIdx);

    /**
     * Read after every partition has been applied.
     */
    public abstract OlapScalarEntity asScalarEntity();
}
