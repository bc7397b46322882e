package rallemex.dorvefen.builder.factory.schema;

/**
 * Definitions called back when a schema is written to / read from XML.
 */
public interface IOlapBuilderJaxbListener {

    /**
     * Called just before the object is written, and only once the helper listeners are registered.
     */
    void beforeMarshal();

    void afterUnmarshal();
}
