package rallemex.dorvefen.ux.common.file;

/**
 * Whether an upload takes one file or several.
 */
public enum UxFileUploadCardinality {
    SINGLE,
    MULTIPLE
}
