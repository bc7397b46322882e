/*
 * Abstract factory for the aggregation processors used when drilling through fact pages. One form
 * builds a processor for a single column with an aggregation type. The other builds one for an
 * array of columns that share one aggregator. Subclasses choose which forms they support.
 */
package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

public abstract class N_DrillthroughContext {

    public abstract OlapFactsAggregationProcessor createAggrProcessor(OlapAggregationType aggregationType,
                                                                      N_FactPage factPage,
                                                                      OlapScalarEntityFactColumn.Aggregator aggregator,
                                                                      OlapScalarEntityFactColumn column);

    public abstract OlapFactsAggregationProcessor createAggrProcessor(N_FactPage factPage,
                                                                      OlapScalarEntityFactColumn.Aggregator aggregator,
                                                                      OlapScalarEntityFactColumn[] columns);
}
