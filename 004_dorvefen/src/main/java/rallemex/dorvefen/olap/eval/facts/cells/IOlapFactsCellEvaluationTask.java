package rallemex.dorvefen.olap.eval.facts.cells;

import rallemex.dorvefen.common.executor.IOlapThreadPoolExecutorTask;

/**
 * A piece of cell evaluation run by the MDX thread pools.
 */
public interface IOlapFactsCellEvaluationTask extends IOlapThreadPoolExecutorTask {
}
