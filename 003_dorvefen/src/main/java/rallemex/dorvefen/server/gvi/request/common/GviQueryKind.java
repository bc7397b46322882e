package rallemex.dorvefen.server.gvi.request.common;

/**
 * What a GVI query does (as reported in the monitoring of the requests).
 */
public enum GviQueryKind {
    LOAD,
    MDX,
    SQL,
    OTHER
}
