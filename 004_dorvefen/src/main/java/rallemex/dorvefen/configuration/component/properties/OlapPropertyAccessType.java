package rallemex.dorvefen.configuration.component.properties;

/**
 * Whether a property may be changed per request (e.g. by an XMLA request or an MDX annotation).
 */
public enum OlapPropertyAccessType {
    /**
     * READ: the value may not be changed per request.
     */
    READ,
    READ_WRITE
}
