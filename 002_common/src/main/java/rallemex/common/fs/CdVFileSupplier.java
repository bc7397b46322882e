package rallemex.common.fs;

import java.io.IOException;

/**
 * Supplies a value (e.g. an input stream) that may fail with an IOException.
 */
@FunctionalInterface
public interface CdVFileSupplier<T> {

    /**
     * Unlike java.util.function.Supplier, it may pass an IOException on to the caller.
     */
    T get() throws IOException;
}
