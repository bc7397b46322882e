/*
 * Supplies aggregation processors for cell-level drillthrough. The constructor accepts only a
 * cell-evaluation GFContext. Each single-column request wraps a plain single-column processor
 * inside a drillthrough processor that also gets the collector, the context and the fact page.
 * Requests for a vector of measures are refused with an exception.
 */
package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsDrillthroughAggregationProcessor;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsSingleColumnAggregationProcessor;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollector;

public class N_CellDrillthroughContext extends N_DrillthroughContext {
	private final OlapDrillthroughCollector collector;
	private final GFContext                 context;

	public N_CellDrillthroughContext(OlapDrillthroughCollector collector, GFContext context) {
		// Checking at construction means every processor built here runs against a cell
		// evaluation. The error message names the runtime class of the context that was rejected.
		if (!context.isCellEvaluation()) {
			throw new RuntimeException(
				"internal error: unexpected DRILLTHROUGH context [" + context.getClass().getSimpleName() + "]");
		}

		this.collector = collector;
		this.context   = context;
	}

	@Override
	public OlapFactsAggregationProcessor createAggrProcessor(OlapAggregationType aggregationType, N_FactPage partition, OlapScalarEntityFactColumn.Aggregator aggregator, OlapScalarEntityFactColumn column) {
		// The aggregation type argument is not passed on. The inner processor does the
		// aggregation, and the wrapper adds drillthrough collection around it.
		OlapFactsSingleColumnAggregationProcessor actual = new OlapFactsSingleColumnAggregationProcessor(aggregator, column);
		return new OlapFactsDrillthroughAggregationProcessor(context, collector, partition, column, actual);
	}

	@Override
	public OlapFactsAggregationProcessor createAggrProcessor(N_FactPage partition, OlapScalarEntityFactColumn.Aggregator aggregator, OlapScalarEntityFactColumn[] columns) {
		throw new RuntimeException("internal error: inconsistent measures-vector processing (drillthrough)");
	}
}
