package rallemex.dorvefen.olap.eval.select.parallel;

/**
 * Runs the task of the given id (0 .. count-1); returns false to ask that no further task be
 * started.
 */
@FunctionalInterface
public interface OlapExecutableTaskProducer {
    /**
     * Returning false stops new tasks only; tasks already started still run.
     */
    boolean execute(int taskId);
}
