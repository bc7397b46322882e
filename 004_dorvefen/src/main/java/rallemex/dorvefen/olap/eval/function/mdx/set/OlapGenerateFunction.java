/*
 * Evaluates the lambda in the second argument once per tuple of a set, sequentially, and combines
 * the results into either a union of sets or one string. init picks the mode from the lambda node:
 * a delimiter forces string mode, a keep-duplicate flag forces set mode, and otherwise the first
 * result decides. Scalar and empty results are appended to a StringBuilder, while set results are
 * collected and unioned in onDone. A result of the other kind reports a type mismatch, and a run
 * with no results returns null.
 */
package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapGenerateApplyLambdaPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenerateApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapEntityFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapGenerateFunction extends OlapEntityFunction {
	public static final String NAME = "Generate";

	/**
	 * Takes two or three arguments, with the lambda at position 1; the switch has only a default
	 * branch, so every type comes from the parent.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
		@Override
		public boolean isLambda(int pos) {
			return pos == 1;
		}

		@Override
		public OlapFunctionArgumentType getType(int pos) {
			switch (pos) {
				default:
					return super.getType(pos);
			}
		}
	};

	public OlapGenerateFunction() {
		super(NAME, ARGS);
	}

	@Override
	protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
		// Callback::new builds each callback; the limit passed to the Callback constructor is not
		// used.
		return new OlapGenerateApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new);
	}

	static class Callback extends GFApplyLambdaCallback<GFGenerateApplyLambdaNode> {
		private List<OlapTupleSet<? extends OlapTuple>> generated;

		private StringBuilder sb;
		/**
		 * Stays true until any callback arrives, so onDone can tell an input that produced nothing
		 * from one that produced only empty values.
		 */
		private boolean       isEmptySet;
		@Nullable
		private String        delimiter;
		private boolean       keepDuplicate;
		private boolean       forSet;
		private boolean       forString;

		Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int limit) {
			super(functionCallInstr, functionCallArgInstrs, function, "set_expression|string_expression");
		}

		@Override
		public OlapLambdaCallbackMode processingMode() {
			// Callbacks write plain fields and append in arrival order, so they are requested one
			// at a time.
			return OlapLambdaCallbackMode.SEQUENTIAL;
		}

		@Override
		public void init(GFContext context, OlapTupleSet set, GFGenerateApplyLambdaNode lambdaArg, GFFunctionArgs args) {
			// init resets every field, so nothing from a previous run carries into this one.
			generated = new ArrayList<>();
			sb = null;
			isEmptySet = true;

			delimiter = lambdaArg.getDelimiter();
			keepDuplicate = false;
			forSet = false;
			forString = false;

			if(delimiter != null) {
				forSet = false;
				forString = true;
			} else {
				Boolean keepDuplicateValue = lambdaArg.getKeepDuplicate();
				if(keepDuplicateValue != null) {
					keepDuplicate = keepDuplicateValue;
					forSet = true;
					forString = false;
				} else {
					keepDuplicate = false;
					forSet = false;
					forString = false;
				}
			}
		}

		@Override
		public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
			// An empty result still counts as a result. Outside set mode it appends an empty
			// string, so with delimiter "," the results "a", empty, "b" give "a,,b".
			isEmptySet = false;
			if(!forSet) {
				append("");
			}
		}

		@Override
		public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
			isEmptySet = false;
			// A scalar result in set mode is reported as a type mismatch. The method then still
			// sets string mode and appends the value's string form.
			if(forSet) {
				onFunctionArgTypeMismatchError(context, "set", value.getFriendlyTypeName());
			}
			forString = true;
			append(value.asString());
		}

		/**
		 * The first value creates the builder without a delimiter, and later values are prefixed
		 * with it. With ";", values "a" and "b" give "a;b"; with no delimiter they give "ab".
		 */
		private void append(String value) {
			if(sb == null) {
				sb = new StringBuilder();
			} else if(delimiter != null) {
				sb.append(delimiter);
			}
			sb.append(value);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onNonScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapEntity value) {
			isEmptySet = false;

			// Once string mode is set, a set result is rejected and not collected.
			if(forString) {
				onFunctionArgTypeMismatchError(context, "string", value.getFriendlyTypeName());
				return;
			}
			forSet = true;

			// Set results are kept in arrival order for the union. Other non-scalar results report
			// a set type mismatch.
			if(value instanceof OlapTupleSet<?> set) {
				generated.add((OlapTupleSet<? extends OlapTuple>) set);
			} else {
				onFunctionArgTypeMismatchError(context, "set", value.getFriendlyTypeName());
			}
		}

		@Override
		public OlapEntity onDone(GFContext context) {
			// If no results arrived, the result is null.
			if(isEmptySet) {
				return OlapGenerateFunction.asNull();
			}

			if(forString) {
				// The empty string covers string mode chosen by a delimiter when no value was ever
				// appended.
				return new OlapStringEntity<>(sb != null ? sb.toString() : "");
			}

			if(forSet) {
				// Collected sets are unioned, and keepDuplicate decides whether repeated tuples
				// survive.
				OlapIterator<? extends OlapTuple> union = OlapIteratorFactory.union(context, generated, keepDuplicate);
				return OlapSetFactory.instance(union);
			}

			// Reached when no mode was fixed, for example when every result was empty and there
			// was no delimiter; the builder's contents are then discarded.
			return OlapGenerateFunction.asNull();
		}
	}
}
