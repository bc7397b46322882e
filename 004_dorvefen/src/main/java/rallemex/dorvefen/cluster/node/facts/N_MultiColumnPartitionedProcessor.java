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

/**
 * Partitioned processor of a measures vector: the columns of the measures of each partition feed
 * one multi-column aggregator shared by all partitions.
 */
public class N_MultiColumnPartitionedProcessor extends N_PartitionedProcessor {

    private final S_MeasureDef[] measureDefs;
    private final OlapAggregationType[] aggregationTypes;
    /**
     * Stays null until the first non-empty partition gets a processor.
     */
    private OlapScalarEntityFactColumn.Aggregator aggregator;

    public N_MultiColumnPartitionedProcessor(N_DrillthroughContext dtContext, List<N_FactPage> partitions,
                                             S_MeasureGroupDef measureGroupDef, S_MeasureRef[] measureRefs,
                                             S_MeasureDef[] measureDefs, OlapAggregationType[] aggregationTypes) {
        super(dtContext, partitions);
        this.measureDefs = measureDefs;
        this.aggregationTypes = aggregationTypes;
    }

    @Override
    public OlapFactsAggregationProcessor createPartitionProcessor(int partitionIdx) {
        N_FactPage partition = partitions.get(partitionIdx);
        // Each partition has its own columns, but they all feed the shared aggregator.
        OlapScalarEntityFactColumn[] columns = partition.getColumns(measureDefs);
        // Created from the first partition's columns and then shared, so the results of all the
        // partitions accumulate.
        if (aggregator == null) {
            aggregator = OlapScalarEntityFactColumn.createColumnAggregator(columns, aggregationTypes);
        }
        // The drillthrough context picks the processor kind; N_RegularAggrContext only aggregates.
        return dtContext.createAggrProcessor(partition, aggregator, columns);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // No partition had rows: the result is the empty entity.
        return aggregator != null ? aggregator.asScalarEntity() : OlapEmptyEntity.INSTANCE;
    }
}
