package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapITuple;
import rallemex.dorvefen.collection.OlapITupleList;
import rallemex.dorvefen.collection.OlapITupleListMT;
import rallemex.dorvefen.collection.OlapITupleListST;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapNonEmptyApplyLambdaPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNonEmptyApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.concurrent.atomic.AtomicReference;

/**
 * NonEmpty(set1 [, set2]): the tuples of set1 that are not empty, each evaluated with the tuples
 * of set2 (one non-empty is enough), or alone (the current measure) without set2. Set order is
 * kept.
 */
public class OlapNonEmptyFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "NonEmpty";

	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
		@Override
		public boolean isLambda(int pos) {
			// Only the optional second argument, set2, is a lambda, evaluated with each tuple of
			// set1.
			return pos == 1;
		}
	};

	public OlapNonEmptyFunction() {
		super(NAME, ARGS);
	}

	@Override
	protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
		return new OlapNonEmptyApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new, doPrepareLimit(callInstr));
	}

	static class Callback extends GFApplyLambdaCallback<GFNonEmptyApplyLambdaNode> {
		private final AtomicReference<OlapITupleList> nonEmpty;

		Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int limit) {
			super(functionCallInstr, functionCallArgInstrs, function, "set");
			// This list is single-threaded and sized by the limit. initX replaces it before any
			// add when the tuples are processed in parallel.
			nonEmpty = new AtomicReference<>(new OlapITupleListST(limit));
		}

		@Override
		public OlapLambdaCallbackMode processingMode() {
			return OlapLambdaCallbackMode.PARALLEL;
		}

		@Override
		public void initX(GFContext context, boolean parallel, OlapTupleSet set, GFNonEmptyApplyLambdaNode lambdaArg, GFFunctionArgs args) {
			if(parallel) {
				// The thread-safe list keeps the limit given to the constructor. Concurrent
				// onScalarValue calls must never reach the single-threaded list.
				nonEmpty.set(new OlapITupleListMT(nonEmpty.get().limit()));
			}
		}

		@Override
		public int stopIterationOrdinal() {
			// The list decides where the iteration may stop, since only it knows how many tuples
			// it holds against its limit.
			return nonEmpty.get().stopIterationOrdinal();
		}

		/**
		 * The empty tuples come to onEmptyValue and are dropped.
		 */
		@Override
		public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
			// The ordinal is stored with the tuple because parallel adds arrive out of set order.
			nonEmpty.get().add(new OlapITuple(iTuple, iTupleOrdinal));
		}

		@Override
		public OlapEntity onDone(GFContext context) {
			// Sorting on the stored ordinals restores set order, whatever order the threads added
			// the tuples in.
			return nonEmpty.get().sort(true);
		}
	}
}
