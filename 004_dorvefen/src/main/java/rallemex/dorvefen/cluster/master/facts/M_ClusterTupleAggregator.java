/*
 * Gathers, from a GF evaluation context and one facts tuple, the cluster context references,
 * measure, overwritten hierarchies, visual totals and sub-cubes that a concrete aggregator needs,
 * and checks that the tuple's visibility agrees with the statement's slicer and sub-select. The
 * static entry points look up the fact manager of the tuple's measure and let it build the
 * concrete aggregator, then either run aggregateTuple on it or wrap a set aggregator in a
 * GFFastSetEvaluator. Any inconsistency throws a RuntimeException during construction, so no
 * aggregator exists for an invalid combination.
 */
package rallemex.dorvefen.cluster.master.facts;

import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.lambda.GFFastSetEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.lambda.GFSetEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class M_ClusterTupleAggregator {

	protected final S_MdxSessionContextRef sessionContextRef;

	protected final OlapMdxStatementExecutionContext mdxStatementContext;
	protected final S_MdxStatementRequestContextRef mdxStatementContextRef;
	protected final S_MdxRequestContextRef mdxRequestContextRef;

	protected final OlapMeasureMember measure;

	protected final GFFactsEvalTuple tuple;

	@Nullable
	protected final S_TupleDimensionalityDef overwrittenHierarchies;
	@Nullable
	protected final S_VisualTotalsDef visualTotals;
	@Nullable
	protected final List<S_RequestSubCubeRef> subCubes;

	public M_ClusterTupleAggregator(GFContext context, GFFactsEvalTuple tuple) {
		OlapEvaluationContext eContext = context.getEvalContext();
		OlapMdxStatementExecutionContext sContext = eContext.getStatementExecutionContext();
		OlapEngineSessionContext sessionContext = eContext.getSessionContext();

		this.sessionContextRef = sessionContext.getClusterContextRef();

		// The statement context here comes from the GF context, while sContext, used for the
		// DYNAMIC check, comes from the evaluation context.
		this.mdxStatementContext = context.getStatementExecutionContext();
		this.mdxStatementContextRef = mdxStatementContext.getClusterContextRef();

		boolean withSlicer = mdxStatementContext.getSlicer() != null;
		boolean withSubSelect = mdxStatementContext.getSubSelectCube() != null;

		this.measure = tuple.getMeasure();
		this.tuple = tuple;

		// May be null; a non-null value requires a sub-select, checked below.
		this.overwrittenHierarchies = S_TupleDimensionalityDef.create(tuple.getOverwrittenHierarchies());
		this.visualTotals = tuple.getVisualTotals();

		this.subCubes = context.getFactsSubCubes();

		// Overwritten hierarchies with no sub-select cube are rejected, since they are only
		// consistent alongside a sub-select.
		if (overwrittenHierarchies != null) {
			if (!withSubSelect) {
				throw new RuntimeException("internal error: inconsistent tuple evaluation");
			}
		}

		// A static evaluation context must have neither a slicer nor a sub-select.
		boolean isStatic = eContext.isStatic();
		if (isStatic) {
			if (withSlicer || withSubSelect) {
				throw new RuntimeException("internal error: inconsistent STATIC tuple evaluation [" + withSlicer + "] [" + withSubSelect + "]");
			}
		}

		// STATIC forbids both slicer and sub-select, DYNAMIC requires the statement to have
		// evaluated both, DYNAMIC_SLICER forbids only the sub-select, and any other value throws.
		GFEvalTupleVisibility visibility = tuple.getVisibility();
		switch (visibility) {
			case STATIC: {
				if (withSlicer || withSubSelect) {
					throw new RuntimeException("internal error: inconsistent STATIC tuple evaluation [slicer:" + withSlicer + "] [sub-select:" + withSubSelect + "]");
				}
				break;
			}
			case DYNAMIC: {
				if (!sContext.hasEvaluatedSlicerAndSubSelect()) {
					throw new RuntimeException("internal error: inconsistent DYNAMIC tuple evaluation");
				}
				break;
			}
			case DYNAMIC_SLICER: {
				if (withSubSelect) {
					throw new RuntimeException("internal error: inconsistent DYNAMIC SLICER tuple evaluation");
				}
				break;
			}
			default: {
				throw new RuntimeException("internal error: unexpected tuple visibility [" + visibility + "]");
			}
		}

		// Example: a slicer without a sub-select selects the dynamic reference; with neither
		// present, the static one is used.
		if (!withSlicer && !withSubSelect) {
			this.mdxRequestContextRef = mdxStatementContext.getStaticClusterContextRef();
		} else {
			this.mdxRequestContextRef = mdxStatementContext.getDynamicClusterContextRef();
		}
	}

	public OlapMeasureMember getMeasure() {
		return measure;
	}

	/**
	 * The GFFactsEvalTuple is returned through its S_FactTupleDef type.
	 */
	public S_FactTupleDef getTuple() {
		return tuple;
	}

	@Nullable
	public S_TupleDimensionalityDef getOverwrittenHierarchies() {
		return overwrittenHierarchies;
	}

	@Nullable
	public S_VisualTotalsDef getVisualTotals() {
		return visualTotals;
	}

	@Nullable
	public List<S_RequestSubCubeRef> getSubCubes() {
		return subCubes;
	}

	public S_MdxStatementRequestContextRef getMdxStatementContextRef() {
		return mdxStatementContextRef;
	}

	public S_MdxRequestContextRef getMdxRequestContextRef() {
		return mdxRequestContextRef;
	}

	/**
	 * Dispatch follows the measure: its fact manager builds the concrete aggregator, which then
	 * computes the value in the same context.
	 */
	public static OlapScalarEntity aggregateTuple(GFContext context, GFFactsEvalTuple evalTuple) {
		OlapMeasureMember measure = evalTuple.getMeasure();
		IOlapFactMeasureGroupManagerForEval facts = measure.getFactManager();
		M_ClusterTupleAggregator aggregator = facts.createClusterTupleAggregator(context, evalTuple);

		OlapScalarEntity val = aggregator.aggregateTuple(context);

		return val;
	}

	public abstract OlapScalarEntity aggregateTuple(GFContext context);

	/**
	 * The fact manager of the tuple's measure builds the set aggregator from the lambda tuple,
	 * evaluation tuple and evalTupleD, and the fast evaluator receives both the manager and that
	 * aggregator.
	 */
	public static GFSetEvaluator createSetEvaluator(GFContext context, GFLambdaTupleEvaluator evaluator, OlapTuple lambdaTuple, GFFactsEvalTuple evalTuple, OlapBitSet evalTupleD) {
		OlapMeasureMember measure = evalTuple.getMeasure();
		IOlapFactMeasureGroupManagerForEval facts = measure.getFactManager();
		M_ClusterSetTupleAggregator factsBitmap = facts.createClusterSetTupleAggregator(context, lambdaTuple, evalTuple, evalTupleD);
		return new GFFastSetEvaluator(context, facts, factsBitmap);
	}
}
