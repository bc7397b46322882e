package rallemex.dorvefen.ux.builder.queries.fs;

/**
 * What a file chooser lists and selects: files (and the folders holding them) or folders only.
 */
public enum UxFileChooserNodeType {
    /**
     * Also used as the type of each UxFileChooserTreeNode.
     */
    File,
    Folder
}
