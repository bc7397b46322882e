package rallemex.dorvefen.ux.builder.common;

/**
 * Status of a lazily loaded tree: OUT_OF_SYNC when the server content changed since the client
 * got its first nodes (the client reloads the tree).
 */
public enum UxLazyTreeStatus {
    /**
     * The only status. A tree without a status is taken as in sync.
     */
    OUT_OF_SYNC
}
