package rallemex.dorvefen.ux.common.app;

/**
 * The console applications.
 */
public enum UxAppType {
    /**
     * Lowercase constants, so name() gives the text as written, e.g. "builder".
     */
    console,
    admin,
    builder,
    mdx
}
