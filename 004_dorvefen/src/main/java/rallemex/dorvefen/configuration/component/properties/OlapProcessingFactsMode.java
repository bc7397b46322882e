package rallemex.dorvefen.configuration.component.properties;

/**
 * Way in which facts are handled during processing.
 */
public enum OlapProcessingFactsMode {
    /**
     * Facts are processed.
     */
    FULL,
    /**
     * Facts are not processed.
     */
    NONE
}
