package rallemex.common.repository;

/**
 * Receives what is to be saved (e.g. the file and its content).
 */
@FunctionalInterface
public interface CdXmlBeanFileRepositoryConsumer<A, B, E extends Exception> {

    /**
     * The type E lets the callback throw a checked exception that saveBeanForUX passes on to its
     * own caller.
     */
    void accept(A a, B b) throws E;
}
