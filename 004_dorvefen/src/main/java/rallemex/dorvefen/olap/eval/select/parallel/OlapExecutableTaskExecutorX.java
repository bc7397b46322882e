package rallemex.dorvefen.olap.eval.select.parallel;

import rallemex.dorvefen.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;

/**
 * Runs the tasks of a factory on a pool of threads and returns once they are all done.
 */
public interface OlapExecutableTaskExecutorX {
    /**
     * Number of threads the tasks may be spread over.
     */
    int threadCount();

    /**
     * Blocks until every task of the factory is done.
     */
    void parallelExecution(OlapFactsCellEvaluationTaskFactory tasks);
}
