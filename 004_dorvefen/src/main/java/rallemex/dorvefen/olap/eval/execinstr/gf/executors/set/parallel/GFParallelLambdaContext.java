/*
 * Shares one tuple set and its settings among the threads that evaluate a lambda over that set in
 * parallel. It works out the batch size from the estimated set size and the thread count, and it
 * keeps a pool of per-thread execution contexts. Each context is built from a fork of the caller's
 * GFContext plus its own lambda and mini tuple evaluators. Workers call borrowExecutionContext,
 * use the context, then call returnExecutionContext. After that, onSetEvaluationFinally completes
 * every context still in the pool, so contexts that were never returned are not completed by it.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.parallel;

import rallemex.common.olap.OlapConfiguration;
import rallemex.dorvefen.collection.OlapStack;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaExecutor;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;

public class GFParallelLambdaContext {
 private final OlapStack<OlapSetDeclaration> fork;
 private final GFContext context;
 private final GFTupleEvaluator evaluator;
 private final GFApplyLambdaExecutor executor;
 private final GFApplyLambdaNode lambdaNode;
 private final OlapTupleSet set;
 private final long fastEstimatedSize;
 private final long batchSize;
 private final GFApplyLambdaCallback callback;
 /**
  * Idle execution contexts ready for reuse. Every access locks on this stack, because borrowers
  * and returners run on different threads.
  */
 private final OlapStack<GFParallelLambdaExecutionContext> eContexts = new OlapStack<>();

 public GFParallelLambdaContext(
  OlapStack<OlapSetDeclaration> fork,
  GFContext context,
  GFTupleEvaluator evaluator,
  GFApplyLambdaExecutor executor,
  int threadCount,
  GFApplyLambdaNode lambdaNode,
  OlapTupleSet set,
  long fastEstimatedSize,
  GFApplyLambdaCallback callback
 ) {
  this.fork = fork;
  this.context = context;
  this.evaluator = evaluator;
  this.executor = executor;
  this.lambdaNode = lambdaNode;
  this.set = set;
  this.fastEstimatedSize = fastEstimatedSize;
  // Splits the estimated size evenly over the threads, capped by the configured batch size. For
  // example, 10,000 tuples over 4 threads gives min(constant, 2,500). Integer division can give 0,
  // for example 3 tuples over 4 threads. The task factory then still makes one-tuple batches,
  // because it checks the size only after adding a tuple.
  if (threadCount > 0 && fastEstimatedSize > 0) {
   this.batchSize = Math.min(OlapConfiguration.PARALLEL_LAMBDA_BATCH_SIZE, fastEstimatedSize / threadCount);
  }
  else {
   this.batchSize = OlapConfiguration.PARALLEL_LAMBDA_BATCH_SIZE;
  }
  this.callback = callback;
 }

 public OlapMdxStatementExecutionContext getStatementExecutionContext() {
  return this.context.getStatementExecutionContext();
 }

 // returns -1 to mean "don't stop"
 public int stopIterationOrdinal() {
  return this.callback.stopIterationOrdinal();
 }

 public OlapTupleSet getIteratedSet() {
  return this.set;
 }

 public long getBatchSize() {
  return this.batchSize;
 }

 public OlapStack<OlapSetDeclaration> fork() {
  return this.fork;
 }

 public GFParallelLambdaExecutionContext borrowExecutionContext() {
  // Only the pool access is locked. If the pool is empty, building a new context happens outside
  // the lock, so threads that borrow at the same time can each build their own.
  synchronized (this.eContexts) {
   if (!this.eContexts.isEmpty()) {
    return this.eContexts.pop();
   }
  }
  // This check runs only when a new context has to be built; a reused context skips it.
  if (!this.evaluator.isAcceptingParallelLambdaProcessing()) {
   throw new RuntimeException("internal error: inconsistent parallel lambda evaluation [" + this.evaluator.getClass() + "]");
  }
  // Each new context gets its own forked GFContext and its own evaluators, so threads share no
  // per-tuple evaluation state. The shared evaluator is passed in as the cache.
  final GFContext contextF = this.context.forkForParallelLambdaProcessing();
  final GFLambdaTupleEvaluator lambdaTupleEvaluatorF = this.lambdaNode.createLambdaTupleEvaluator(contextF, this.evaluator, this.fastEstimatedSize);
  final GFMiniTupleEvaluator miniTupleEvaluatorF = new GFMiniTupleEvaluator(this.lambdaNode, lambdaTupleEvaluatorF);
  final GFParallelLambdaExecutionContext eContext = new GFParallelLambdaExecutionContext(
   contextF, this.executor, lambdaTupleEvaluatorF, miniTupleEvaluatorF, this.set, this.callback
  );
  // A new context is opened here, once, and it stays open while it moves in and out of the pool.
  // It is closed only by onSetEvaluationFinally.
  eContext.onRootCalcMemberEvalStarted();
  eContext.onBeforeSetBatchEvaluation();
  return eContext;
 }

 public void returnExecutionContext(GFParallelLambdaExecutionContext eContext) {
  synchronized (this.eContexts) {
   this.eContexts.push(eContext);
  }
 }

 public void onSetEvaluationFinally() {
  synchronized (this.eContexts) {
   // Drains the pool, so calling this a second time finds nothing left to complete.
   while (!this.eContexts.isEmpty()) {
    final GFParallelLambdaExecutionContext eContext = this.eContexts.pop();
    eContext.onRootCalcMemberEvalCompleted();
   }
  }
 }

}
