/*
 * Base for aggregators of a single facts tuple: subclasses report each aggregation of a tuple and
 * measure to the statement execution context through onTupleAggregate.
 */
package rallemex.dorvefen.cluster.master.facts;

import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;

public abstract class M_ClusterRegularTupleAggregator extends M_ClusterTupleAggregator {

	public M_ClusterRegularTupleAggregator(GFContext context, GFFactsEvalTuple tuple) {
		super(context, tuple);
	}

	protected void onTupleAggregate(GFFactsEvalTuple tuple, OlapMeasureMember measure) {
		mdxStatementContext.onTupleAggregate(tuple, measure);
	}
}
