package rallemex.dorvefen.olap.eval.select.parallel;

/**
 * Runs a given number of tasks on a pool of threads and returns once they are all done.
 */
public interface OlapExecutableTaskExecutor {
    /**
     * Number of threads the tasks may be spread over.
     */
    int threadCount();

    /**
     * Blocks until all tasks with ids 0 .. numberTasks-1 are done.
     */
    void parallelExecution(int numberTasks, OlapExecutableTaskProducer producer);
}
