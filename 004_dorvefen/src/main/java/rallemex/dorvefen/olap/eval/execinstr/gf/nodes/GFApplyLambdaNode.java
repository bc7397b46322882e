/*
 * Base node for MDX function calls that evaluate one or two lambda subexpressions over a set
 * argument. evaluate saves the context's named-set state and builds and checks the function
 * arguments. It then hands off to doEvaluate, which by default runs a GFApplyLambdaExecutor with
 * this node, and restores the saved state even if evaluation throws. The node also supplies the
 * pieces the executor and the parallel path need. createCallback builds the function-specific
 * callback with the row limit. createLambdaTupleEvaluator builds the evaluator for each forked
 * context. getEvaluatedSet resolves the set argument. Subclasses can override doEvaluate,
 * createLambdaTupleEvaluator and the scalar and non-empty flags.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaExecutor;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambdaContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFGeneralLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public abstract class GFApplyLambdaNode extends GFNode {
 private static final int FAST_CROSSJOIN_TRESHOLD = 1000;

 protected final OlapFunctionCallInstr functionCallInstr;
 protected final OlapInstr[] functionCallArgInstrs;
 protected final OlapFunction function;
 protected final GFNode[] args;
 protected final GFApplyLambdaCallbackFactory callbackFactory;
 @Nullable
 protected final GFNode lambda1;
 @Nullable
 protected final GFNode lambda2;
 protected final boolean hasLambda2;
 protected final int setArgNb;
 protected final GFNode set;
 protected final int limit;

 @Nullable
 private final OlapTupleDimensionality setTupleDimensionality;
 /**
  * Set back to false at the start of every evaluate, before doEvaluate runs. Anything that sets it
  * holds only for the current evaluation.
  */
 boolean canReuseSet;

 public GFApplyLambdaNode(
  boolean markedForValueEvaluation,
  OlapFunctionCallInstr functionCallInstr,
  OlapInstr[] functionCallArgInstrs,
  OlapFunction function,
  GFNode[] args,
  GFApplyLambdaCallbackFactory callbackFactory,
  @Nullable GFNode lambda,
  int setArgNb,
  GFNode set,
  int limit
 ) {
  this(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, null, setArgNb, set, limit);
 }

 public GFApplyLambdaNode(
  boolean markedForValueEvaluation,
  OlapFunctionCallInstr functionCallInstr,
  OlapInstr[] functionCallArgInstrs,
  OlapFunction function,
  GFNode[] args,
  GFApplyLambdaCallbackFactory callbackFactory,
  @Nullable GFNode lambda1,
  @Nullable GFNode lambda2,
  int setArgNb,
  GFNode set,
  int limit
 ) {
  super(markedForValueEvaluation);
  this.functionCallInstr = functionCallInstr;
  this.functionCallArgInstrs = functionCallArgInstrs;
  this.function = function;
  this.args = args;
  this.callbackFactory = callbackFactory;
  this.lambda1 = lambda1;
  this.lambda2 = lambda2;
  this.hasLambda2 = (lambda2 != null);
  this.setArgNb = setArgNb;
  this.set = set;
  // Taken from the set node once, at construction. getTupleDimensionality reports the set's
  // dimensionality, not that of the lambda result.
  this.setTupleDimensionality = set.getTupleDimensionality();
  this.limit = limit;
 }

 @Override
 @Nullable
 public GFLambda asFT(GFLambdaContext context) {
  // Only a single-lambda call is delegated to the lambda's own asFT. With two lambdas, or none,
  // the result is null.
  if ((this.lambda1 != null) && (this.lambda2 == null)) {
   return this.lambda1.asFT(context);
  }
  return null;
 }

 public boolean isForNonEmptyEvaluation() {
  return false;
 }

 public String getFunctionName() {
  return this.functionCallInstr.getFunctionName();
 }

 @Override
 public OlapInstrLocationRange getLocationRange() {
  return this.functionCallInstr.getLocationRange();
 }

 @Override
 public String getMdxForDrillthrough() {
  return this.functionCallInstr.getMdxForDrillthrough();
 }

 @Override
 public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
  return this.function.nonEmptyBehavior(context, this.args);
 }

 /**
  * The parallel lambda context calls this once for each new forked context, passing its long size
  * estimate, which widens to double here. It also passes the shared evaluator, which is used here
  * as the cache.
  */
 public GFLambdaTupleEvaluator createLambdaTupleEvaluator(GFContext context, GFTupleEvaluator cache, double fastEstimatedSize) {
  final OlapProperties properties = context.getRequestProperties();
  return new GFGeneralLambdaTupleEvaluator(properties, cache, this, fastEstimatedSize);
 }

 public boolean isEvaluatingNonScalarEntities() {
  return false;
 }

 /**
  * Always the opposite of isEvaluatingNonScalarEntities, so a subclass only needs to override that
  * method.
  */
 public boolean isEvaluatingScalarEntities() {
  return !this.isEvaluatingNonScalarEntities();
 }

 @Override
 @Nullable
 public OlapTupleDimensionality getTupleDimensionality() {
  return this.setTupleDimensionality;
 }

 @Override
 public void forEachNode(Consumer<GFNode> consumer) {
  // After the base traversal, visits the set subtree, then lambda1, then lambda2, and skips any
  // lambda that is absent.
  super.forEachNode(consumer);
  this.set.forEachNode(consumer);
  if (this.lambda1 != null) {
   this.lambda1.forEachNode(consumer);
  }
  if (this.lambda2 != null) {
   this.lambda2.forEachNode(consumer);
  }
 }

 @Override
 protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
  // The mark lets the finally block restore the named-set state, whether doEvaluate returns or
  // throws.
  final Object mark = context.markAsNamedSet_();
  try {
   final GFFunctionArgs funArgs = new GFFunctionArgs(evaluator, this.functionCallInstr, this.functionCallArgInstrs, this.function, this.args);
   funArgs.assertArgumentCount(context);
   this.canReuseSet = false;
   return this.doEvaluate(context, evaluator, funArgs);
  }
  finally {
   context.resetAsNamedSetToMark_(mark);
  }
 }

 protected OlapEntity doEvaluate(GFContext context, GFTupleEvaluator evaluator, GFFunctionArgs funArgs) {
  final GFApplyLambdaExecutor executor = new GFApplyLambdaExecutor(funArgs, this);
  return executor.execute(context, evaluator);
 }

 public GFApplyLambdaCallback createCallback() {
  return this.callbackFactory.create(this.functionCallInstr, this.functionCallArgInstrs, this.function, this.limit);
 }

 @Nullable
 public GFNode getLambda1() {
  return this.lambda1;
 }

 @Nullable
 public GFNode getLambda2() {
  return this.lambda2;
 }

 public boolean hasLambda2() {
  return this.hasLambda2;
 }

 public OlapTupleSet getEvaluatedSet(GFContext context, GFFunctionArgs args) {
  // A null conversion is replaced with the empty set, so callers always get a set they can
  // iterate.
  final OlapTupleSet set = args.toSet(context, this.setArgNb, true);
  if (set == null) {
   return OlapSetFactory.empty();
  }
  else {
   return set;
  }
 }

 @Override
 public String toStringForDebugger() {
  return this.functionCallInstr.toStringForDebugger();
 }

}
