package rallemex.dorvefen.builder.model.impl.browsing;

/**
 * A table listener browsing (a few rows of) a table: the reading stops once it is done.
 */
public interface IOlapBuilderBrowsingDataTableInfo {

    /**
     * This returns true once enough rows have been read and reading should stop.
     */
    boolean isDone();
}
