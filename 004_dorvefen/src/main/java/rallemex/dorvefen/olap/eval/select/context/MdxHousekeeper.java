package rallemex.dorvefen.olap.eval.select.context;

/**
 * Work to do (e.g. releasing resources of an asynchronous iteration) once the statement is done.
 */
@FunctionalInterface
public interface MdxHousekeeper {
    /**
     * Runs once the statement is done, to release what was kept for it.
     */
    void cleanup();
}
