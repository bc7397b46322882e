/*
 * Keeps the tuples of a set for which the lambda in the second argument yields boolean true. An
 * optional third argument caps the number of tuples kept. doPrepareFunctionCall wraps the call in
 * a generic apply-lambda instruction that builds a Callback. The Callback may receive values in
 * parallel and collects accepted tuples with their ordinals. onDone returns the collected list,
 * sorted unless the statement is a subselect.
 */
package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapITuple;
import rallemex.dorvefen.collection.OlapITupleList;
import rallemex.dorvefen.collection.OlapITupleListMT;
import rallemex.dorvefen.collection.OlapITupleListST;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapGenericApplyLambdaPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.concurrent.atomic.AtomicReference;

public class OlapFilterFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "Filter";

	/**
	 * Takes two or three arguments: position 1 is the lambda, and position 2, when present, is
	 * read as a value.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
		@Override
		public boolean isLambda(int pos) {
			return pos == 1;
		}

		@Override
		public OlapFunctionArgumentType getType(int pos) {
			if(pos == 2) {
				return OlapFunctionArgumentType.VALUE;
			}
			return super.getType(pos);
		}
	};

	public OlapFilterFunction() {
		super(NAME, ARGS);
	}

	@Override
	protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
		// The limit is taken from the call at prepare time; it sizes the callback's initial list
		// until initX replaces it.
		int limit = doPrepareLimit(callInstr);
		return new OlapGenericApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new, false, limit);
	}

	static class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
		/**
		 * The list sits in an AtomicReference because initX may replace it. Parallel runs get an
		 * OlapITupleListMT and sequential runs an OlapITupleListST.
		 */
		private final AtomicReference<OlapITupleList> filtered;

		private boolean needsSorting;

		Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int limit) {
			super(functionCallInstr, functionCallArgInstrs, function, "logical_expression");
			filtered = new AtomicReference<>(new OlapITupleListST(limit));
		}

		@Override
		public OlapLambdaCallbackMode processingMode() {
			return OlapLambdaCallbackMode.PARALLEL;
		}

		@Override
		public void initX(GFContext context, boolean parallel, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
			// needsSorting is false inside a subselect and is passed to sort in onDone.
			needsSorting = !context.getStatementExecutionContext().isSubSelect();

			// A third argument overrides the prepare-time limit. Without it, a parallel run swaps
			// in the MT list while keeping the existing limit.
			if(args.size() == 3) {
				int filterLimit = args.toNumeric(context, 2).intValue();
				if(parallel) {
					filtered.set(new OlapITupleListMT(filterLimit));
				} else {
					filtered.set(new OlapITupleListST(filterLimit));
				}
			} else if(parallel) {
				filtered.set(new OlapITupleListMT(filtered.get().limit()));
			}
		}

		@Override
		public int stopIterationOrdinal() {
			// The iteration stop point is delegated to whichever list is current.
			return filtered.get().stopIterationOrdinal();
		}

		@Override
		public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
			// Only a scalar whose native boolean conversion yields a Boolean is accepted. True
			// adds the tuple with its ordinal, false drops it, and any other value reports a
			// scalar type mismatch.
			if(value instanceof OlapAbstractScalarEntity<?> scalar) {
				Object nativeValue = scalar.doAsJavaNativeValue(boolean.class);
				if(nativeValue instanceof Boolean) {
					boolean flag = (boolean) nativeValue;
					if(flag) {
						filtered.get().add(new OlapITuple(iTuple, iTupleOrdinal));
					}
					return;
				}
			}

			onFunctionArgTypeMismatchError(context, "scalar", value.getFriendlyTypeName());
		}

		@Override
		public OlapEntity onDone(GFContext context) {
			return filtered.get().sort(needsSorting);
		}
	}
}
