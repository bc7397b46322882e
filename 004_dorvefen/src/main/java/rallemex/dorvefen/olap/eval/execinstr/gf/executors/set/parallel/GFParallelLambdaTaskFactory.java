/*
 * Cuts the iterated tuple set into batches and wraps each batch in a GFParallelLambdaTask that
 * shares the lambda context. init must run first, because it opens and resets the iterator and
 * sets the ordinal counter. Each nextTask call then reads up to one batch from that single
 * iterator. A null return means there are no more tasks, either because the set is used up or
 * because the callback asked to stop.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.parallel;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.dorvefen.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFParallelLambdaTaskFactory extends OlapFactsCellEvaluationTaskFactory {
 private final GFParallelLambdaContext context;
 private final long batchSize;
 private OlapIterator<? extends OlapTuple> tuples;
 private int iTupleOrdinal;
 private boolean done;

 public GFParallelLambdaTaskFactory(GFParallelLambdaContext context) {
  super(context.getStatementExecutionContext());
  this.context = context;
  this.batchSize = context.getBatchSize();
 }

 @Override
 public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
  return OlapThreadPoolExecutorTaskSchedulingPolicy.NONE;
 }

 @Override
 public void init() {
  super.init();
  if (OlapLoggers.MDX_EVALUATION_LAMBDA.isDebugEnabled()) {
   OlapLoggers.MDX_EVALUATION_LAMBDA.debug("[mdx] parallel lambda processing started [batch:" + this.batchSize + "]");
  }
  final OlapTupleSet set = this.context.getIteratedSet();
  this.tuples = set.getIterator(false);
  this.tuples.reset();
  // Ordinals start at 1 and count every tuple read so far.
  this.iTupleOrdinal = 1;
  this.done = false;
 }

 @Override
 @Nullable
 protected IOlapFactsCellEvaluationTask nextTask() {
  if (this.done) {
   return null;
  }
  final List<OlapTuple> buffer = new ArrayList<>();
  // Records the ordinal of the first tuple in this batch. For example, with a batch size of 100
  // over 250 tuples, the tasks start at 1, 101 and 201, and hold 100, 100 and 50 tuples.
  final int bufferOrdinal = this.iTupleOrdinal;
  OlapTuple iTuple;
  while ((iTuple = this.tuples.next()) != null) {
   this.iTupleOrdinal++;
   buffer.add(iTuple);
   if (buffer.size() >= this.batchSize) {
    break;
   }
  }
  // A pending stop also drops the tuples just read into the buffer. Once done is set, every later
  // call returns null without touching the iterator.
  if (buffer.isEmpty() || this.context.stopIterationOrdinal() != -1) {
   // set exhausted or iteration stopped: no more tasks
   if (OlapLoggers.MDX_EVALUATION_LAMBDA.isDebugEnabled()) {
    // Prints the number of tuples read, which is 250 in the example above.
    OlapLoggers.MDX_EVALUATION_LAMBDA.debug("[mdx] parallel lambda processing set iteration done ( " + (this.iTupleOrdinal - 1) + " )");
   }
   this.done = true;
   return null;
  }
  return new GFParallelLambdaTask(this.context, buffer, bufferOrdinal);
 }

 @Override
 public void done() {
  super.done();
 }
}
