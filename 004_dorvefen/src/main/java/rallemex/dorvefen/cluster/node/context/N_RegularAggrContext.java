package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsMultiColumnAggregationProcessor;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsSingleColumnAggregationProcessor;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * The context of an aggregation with no drillthrough: the fact rows are only aggregated.
 */
public final class N_RegularAggrContext extends N_DrillthroughContext {

	/**
	 * Holds no state, so one instance serves every aggregation.
	 */
	public static final N_RegularAggrContext INSTANCE = new N_RegularAggrContext();

	private N_RegularAggrContext() {
	}

	@Override
	public OlapFactsAggregationProcessor createAggrProcessor(OlapAggregationType aggregationType, N_FactPage factPage, OlapScalarEntityFactColumn.Aggregator aggregator, OlapScalarEntityFactColumn column) {
		// The aggregation type and page are ignored; rows go straight to the given aggregator over
		// the single column.
		return new OlapFactsSingleColumnAggregationProcessor(aggregator, column);
	}

	@Override
	public OlapFactsAggregationProcessor createAggrProcessor(N_FactPage factPage, OlapScalarEntityFactColumn.Aggregator aggregator, OlapScalarEntityFactColumn[] columns) {
		// The aggregator must be a MultiColumnAggregator; any other kind fails here with
		// ClassCastException.
		return new OlapFactsMultiColumnAggregationProcessor((OlapScalarEntityFactColumn.MultiColumnAggregator) aggregator, columns);
	}
}
