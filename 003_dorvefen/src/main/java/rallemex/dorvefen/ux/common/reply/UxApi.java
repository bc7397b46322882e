package rallemex.dorvefen.ux.common.reply;

/**
 * The HTTP API a UX request came through: the console API (/ux-api) or the REST API (/api).
 */
public enum UxApi {
    /**
     * Passed to writeResponse so a reply can be written differently per API.
     */
    UX,
    REST
}
