/*
 * Aggregates one measure column over a list of fact pages. A processor is built per partition
 * through the drillthrough context, but every processor shares a single column aggregator, created
 * lazily from the first partition asked for, so all partitions accumulate into one result.
 * asScalarEntity reads that shared aggregator, or yields the empty entity when no partition
 * processor was ever created.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.cluster.node.context.N_DrillthroughContext;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.List;

public class N_SingleColumnPartitionedProcessor extends N_PartitionedProcessor {

    private final S_MeasureDef measureDef;
    private final OlapAggregationType aggregationType;
    /**
     * Null until the first createPartitionProcessor call, then reused for every later partition.
     */
    private OlapScalarEntityFactColumn.Aggregator aggregator;

    public N_SingleColumnPartitionedProcessor(N_DrillthroughContext dtContext, List<N_FactPage> partitions,
                                              S_MeasureGroupDef measureGroupDef, S_MeasureRef measureRef,
                                              S_MeasureDef measureDef, OlapAggregationType aggregationType) {
        super(dtContext, partitions);
        this.measureDef = measureDef;
        this.aggregationType = aggregationType;
    }

    @Override
    public OlapFactsAggregationProcessor createPartitionProcessor(int partitionIdx) {
        N_FactPage partition = partitions.get(partitionIdx);
        // Each partition supplies its own column for the measure, handed to its processor
        // alongside the shared aggregator.
        OlapScalarEntityFactColumn column = partition.getColumn(measureDef);
        if (aggregator == null) {
            // Built from the column of whichever partition is requested first; later partitions'
            // columns do not rebuild it.
            aggregator = OlapScalarEntityFactColumn.createColumnAggregator(column, aggregationType);
        }
        OlapFactsAggregationProcessor processor = dtContext.createAggrProcessor(aggregationType, partition, aggregator,
                column);
        return processor;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // Null here means createPartitionProcessor was never called, for example when no partition
        // was processed.
        if (aggregator != null) {
            return aggregator.asScalarEntity();
        }
        return OlapEmptyEntity.INSTANCE;
    }
}
