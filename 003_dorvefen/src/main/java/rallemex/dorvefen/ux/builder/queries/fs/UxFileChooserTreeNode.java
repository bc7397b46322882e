package rallemex.dorvefen.ux.builder.queries.fs;

import rallemex.dorvefen.ux.UxSerializable;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A file or folder of a file chooser tree; children null means they are fetched on demand.
 */
@SuppressWarnings("unused")
public class UxFileChooserTreeNode implements UxSerializable {

    private final String id;
    private final String caption;
    private final UxFileChooserNodeType type;
    /**
     * Null means the children are not loaded yet and are fetched on demand. An empty list means
     * the node is known to have none.
     */
    @Nullable private final List<UxFileChooserTreeNode> children;
    private final boolean moreItem;

    public UxFileChooserTreeNode(String id, String caption, UxFileChooserNodeType type, @Nullable List<UxFileChooserTreeNode> children, boolean moreItem) {
        this.id = id;
        this.caption = caption;
        this.type = type;
        this.children = children;
        this.moreItem = moreItem;
    }
}
