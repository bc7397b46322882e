package rallemex.dorvefen.ux.mdx.queries.browser.result;

import rallemex.dorvefen.ux.UxSerializable;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One node of the schema browser: its path id (child positions from the root), caption, tooltip,
 * MDX unique name and children (null when fetched later).
 */
@SuppressWarnings("unused")
public class UxSchemaBrowsingNode implements UxSerializable {

    /**
     * No field is read in Java, hence the suppressed warning; they only form the serialized
     * content.
     */
    private final UxSchemaBrowsingNodeType type;
    private final List<Integer> id;
    private final String caption;
    @Nullable private final String tooltip;
    @Nullable private final String mdxUniqueName;
    /**
     * Keep null apart from an empty list: null means the children come in a later request.
     */
    @Nullable private final List<UxSchemaBrowsingNode> children;

    public UxSchemaBrowsingNode(UxSchemaBrowsingNodeType type, List<Integer> id, String caption, @Nullable String tooltip,
                                @Nullable String mdxUniqueName, @Nullable List<UxSchemaBrowsingNode> children) {
        this.type = type;
        // The list is kept as given, so later changes by the caller show in this node.
        this.id = id;
        this.caption = caption;
        this.tooltip = tooltip;
        this.mdxUniqueName = mdxUniqueName;
        this.children = children;
    }
}
