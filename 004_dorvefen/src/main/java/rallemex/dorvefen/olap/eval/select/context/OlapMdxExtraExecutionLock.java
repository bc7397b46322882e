/*
 * Hands out parallel executors bound to one statement context. Each executor gets the statement's
 * executors and execution permit when it is created and runs work either on the cell threads or on
 * the extra threads. The choice depends on whether the statement is already in cells evaluation:
 * if it is, the extra threads are used. The plain executor turns a task count and a producer into
 * a task factory, while the X variant takes a ready factory.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.dorvefen.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.dorvefen.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.dorvefen.olap.eval.select.parallel.OlapExecutableTaskExecutor;
import rallemex.dorvefen.olap.eval.select.parallel.OlapExecutableTaskExecutorX;
import rallemex.dorvefen.olap.eval.select.parallel.OlapExecutableTaskProducer;

import org.jetbrains.annotations.Nullable;

public class OlapMdxExtraExecutionLock {
    private final OlapMdxStatementExecutionContext context;

    public OlapMdxExtraExecutionLock(final OlapMdxStatementExecutionContext context) {
        this.context = context;
    }

    public OlapExecutableTaskExecutor getParallelExecutor() {
        final OlapMdxExecutors executors = this.context.getMdxExecutors();
        final OlapMdxExecutionPermit permit = this.context.getMdxExecutionPermit();
        final boolean cellsEvaluation = this.context.isCellsEvaluation();

        // Outside cells evaluation the cell threads are free, so work goes to the cell pool;
        // inside it, the extra pool is used instead.
        if (!cellsEvaluation) {
            return new OlapExecutableTaskExecutor() {
                @Override
                public int threadCount() {
                    return executors.cellThreadCount();
                }

                @Override
                public void parallelExecution(final int numberTasks, final OlapExecutableTaskProducer producer) {
                    final OlapFactsCellEvaluationTaskFactory tasks = createTasks(context, numberTasks, producer);
                    executors.executeForCellsProcessing(context, tasks, permit);
                }
            };
        } else {
            return new OlapExecutableTaskExecutor() {
                @Override
                public int threadCount() {
                    return executors.extraThreadCount();
                }

                @Override
                public void parallelExecution(final int numberTasks, final OlapExecutableTaskProducer producer) {
                    final OlapFactsCellEvaluationTaskFactory tasks = createTasks(context, numberTasks, producer);
                    executors.executeForExtraProcessing(context, tasks, permit);
                }
            };
        }
    }

    /**
     * Same thread-pool choice as getParallelExecutor, but the caller supplies the task factory
     * directly instead of a count and producer.
     */
    public OlapExecutableTaskExecutorX getParallelExecutorX() {
        final OlapMdxExecutors executors = this.context.getMdxExecutors();
        final OlapMdxExecutionPermit permit = this.context.getMdxExecutionPermit();
        final boolean cellsEvaluation = this.context.isCellsEvaluation();

        if (!cellsEvaluation) {
            return new OlapExecutableTaskExecutorX() {
                @Override
                public int threadCount() {
                    return executors.cellThreadCount();
                }

                @Override
                public void parallelExecution(final OlapFactsCellEvaluationTaskFactory tasks) {
                    executors.executeForCellsProcessing(context, tasks, permit);
                }
            };
        } else {
            return new OlapExecutableTaskExecutorX() {
                @Override
                public int threadCount() {
                    return executors.extraThreadCount();
                }

                @Override
                public void parallelExecution(final OlapFactsCellEvaluationTaskFactory tasks) {
                    executors.executeForExtraProcessing(context, tasks, permit);
                }
            };
        }
    }

    /**
     * Builds a factory that hands out task ids 0 to numberTasks-1 in order and then returns null.
     * A producer that returns false sets the stop flag, after which no new ids are handed out; for
     * example with five tasks, if task 1 returns false before id 3 is requested, ids 3 and 4 are
     * never started.
     */
    private static OlapFactsCellEvaluationTaskFactory createTasks(final OlapMdxStatementExecutionContext context, final int numberTasks, final OlapExecutableTaskProducer producer) {
        return new OlapFactsCellEvaluationTaskFactory(context) {
            int currentTask = 0;
            volatile boolean stop = false;

            @Override
            @Nullable
            protected IOlapFactsCellEvaluationTask nextTask() {
                final int taskId = currentTask++;
                if (!stop && taskId < numberTasks) {
                    // stop is set from task threads, so tasks already
                    // taken may still run after a stop.
                    return () -> {
                        if (!producer.execute(taskId)) {
                            stop = true;
                        }
                    };
                }
                return null;
            }
        };
    }
}
