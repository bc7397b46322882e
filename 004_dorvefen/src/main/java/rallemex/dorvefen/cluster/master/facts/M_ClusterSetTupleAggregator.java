/*
 * Base for aggregators that evaluate a facts tuple against a set of tuples: subclasses receive
 * each set tuple through iTuple and report set aggregations, pairing it with the evaluated tuple,
 * to the statement context.
 */
package rallemex.dorvefen.cluster.master.facts;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;

import org.jetbrains.annotations.Nullable;

public abstract class M_ClusterSetTupleAggregator extends M_ClusterTupleAggregator {

	public M_ClusterSetTupleAggregator(GFContext context, GFFactsEvalTuple tuple) {
		super(context, tuple);
	}

	public void onFinally() {
		// do nothing special
	}

	/**
	 * Tests against the dimensionality of the evaluated tuple, not of any set tuple.
	 */
	public boolean isIn(OlapHierarchy hierarchy) {
		return tuple.getTupleDimensionality().isIn(hierarchy);
	}

	/**
	 * The argument may be null; what null means is left to each subclass.
	 */
	public abstract void iTuple(@Nullable OlapTuple iTuple);

	protected void onTupleAggregateSet(OlapTuple iTuple, OlapMeasureMember measure) {
		mdxStatementContext.onTupleAggregateSet(iTuple, tuple, measure);
	}
}
