package rallemex.dorvefen.olap.eval.facts.cells;

import rallemex.dorvefen.common.executor.IOlapThreadPoolExecutorTaskFactory;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the tasks of a cell evaluation one at a time, for the statement being executed; the tasks
 * are asked for by a single thread.
 */
public abstract class OlapFactsCellEvaluationTaskFactory implements IOlapThreadPoolExecutorTaskFactory {
    /**
     * Fixed for the life of the factory; every task handed out belongs to this one statement.
     */
    private final OlapMdxStatementExecutionContext context;

    protected OlapFactsCellEvaluationTaskFactory(OlapMdxStatementExecutionContext context) {
        this.context = context;
    }

    public OlapMdxStatementExecutionContext getContext() {
        return context;
    }

    /**
     * Results are collected in the order the tasks were created.
     */
    @Override
    public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
        return OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER;
    }

    /**
     * Nothing to set up by default; subclasses may override.
     */
    @Override
    public void init() {
    }

    @Nullable
    @Override
    public final IOlapFactsCellEvaluationTask next() {
        return nextTask();
    }

    /**
     * Null once there is no more task.
     */
    @Nullable
    protected abstract IOlapFactsCellEvaluationTask nextTask();

    /**
     * Nothing to release by default.
     */
    @Override
    public void done() {
    }
}
