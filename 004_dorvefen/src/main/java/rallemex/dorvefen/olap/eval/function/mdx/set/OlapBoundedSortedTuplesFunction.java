/*
 * Base for functions that keep a bounded, sorted selection of a set's tuples according to a
 * numeric expression. The three-argument form is prepared as a top-like apply-lambda instruction
 * whose Callback receives each tuple's value; other forms use the default preparation. In the
 * Callback, init asks the subclass for a sorted collector, initX wraps it for concurrent use in
 * parallel runs, the value callbacks feed it, and onDone returns its set. A null collector turns
 * every feed into a no-op and makes the result an empty set.
 */
package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.IOlapSortedVTuples;
import rallemex.dorvefen.collection.OlapSortedVTuples;
import rallemex.dorvefen.collection.OlapSortedVTuplesMT;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapTopLikeApplyLambdaPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTopLikeApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBoundedSortedTuplesFunction extends OlapNonScalarEntityFunction {

  public OlapBoundedSortedTuplesFunction(String name, OlapFunctionArgs args) {
    super(name, args);
  }

  @Nullable
  protected abstract OlapSortedVTuples createSortedTuplesForCluster(
      GFContext context, GFFunctionArgs args, GFTopLikeApplyLambdaNode lambdaArg);

  /**
   * Specific implementation on prepare interpretation, for potential OlapIterator specific influence.
   */
  @Override
  protected OlapPreparedInstr doPrepareFunctionCall(
      IOlapPrepareContext context,
      OlapFunctionCallInstr callInstr,
      final OlapInstr[] args,
      OlapPreparedInstr[] pArgs) {
    // Only three prepared arguments route evaluation through the lambda Callback, which
    // Callback::new builds per call.
    if (pArgs.length == 3) {
      return new OlapTopLikeApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new);
    }

    return super.doPrepareFunctionCall(context, callInstr, args, pArgs);
  }

  class Callback extends GFApplyLambdaCallback<GFTopLikeApplyLambdaNode> {
    @Nullable
    private volatile IOlapSortedVTuples sorted;

    Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int limit) {
      super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
    }

    @Override
    public OlapLambdaCallbackMode processingMode() {
      return OlapLambdaCallbackMode.PARALLEL;
    }

    @Override
    public void init(GFContext context, OlapTupleSet set, GFTopLikeApplyLambdaNode lambdaArg, GFFunctionArgs args) {
      sorted = createSortedTuplesForCluster(context, args, lambdaArg);
    }

    @Override
    public void initX(GFContext context, boolean parallel, OlapTupleSet set, GFTopLikeApplyLambdaNode lambdaArg, GFFunctionArgs args) {
      // The collector is wrapped for multithreaded adds only when the run is parallel, and a
      // sequential run keeps the plain collector.
      if (parallel && sorted != null) {
        sorted = new OlapSortedVTuplesMT<>(sorted);
      }
    }

    @Override
    public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
      if (sorted != null) {
        // Tuples whose expression is empty are still recorded, with their ordinal, through
        // addEmpty rather than add.
        sorted.addEmpty(iTuple, iTupleOrdinal);
      }
    }

    @Override
    public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
      if (sorted != null) {
        // Each tuple is passed with its scalar value and its ordinal in the input set.
        sorted.add(iTuple, value, iTupleOrdinal);
      }
    }

    @Override
    public OlapEntity onDone(GFContext context) {
      if (sorted == null) {
        // With no collector created, the function returns an empty set instead of failing.
        return OlapSetFactory.empty();
      }
      return sorted.asSet();
    }
  }
}
