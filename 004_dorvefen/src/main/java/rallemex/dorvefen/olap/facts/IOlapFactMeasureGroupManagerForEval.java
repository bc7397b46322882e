/*
 * Evaluation-side view of one measure group. It exposes a surrogate and the indexing dimensions,
 * and creates cluster aggregators either for one GF facts tuple or for a partial set tuple with a
 * result tuple and a fact-to-set bit set. It also reports whether a measure's fact columns contain
 * nulls.
 */
package rallemex.dorvefen.olap.facts;

import rallemex.dorvefen.cluster.master.facts.M_ClusterSetTupleAggregator;
import rallemex.dorvefen.cluster.master.facts.M_ClusterTupleAggregator;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import java.util.List;

public interface IOlapFactMeasureGroupManagerForEval
{
	OlapFactMeasureGroupSurrogate asSurrogate();

	/**
	 * @return indexing dimensions.
	 */
	List<OlapDimension> getIndexingDimensions();

	M_ClusterTupleAggregator createClusterTupleAggregator(GFContext gfContext, GFFactsEvalTuple tuple);

	M_ClusterSetTupleAggregator createClusterSetTupleAggregator(GFContext context,
	                                                            OlapTuple resultTuple,
	                                                            GFFactsEvalTuple partialSetTuple,
	                                                            OlapBitSet facttoset);
	
	boolean measureHasNullsInFactColumns(OlapMeasureMember measure);
	
	/**
	 * The row count comes back as a String, not a number.
	 */
	String sizeInRows();
}
