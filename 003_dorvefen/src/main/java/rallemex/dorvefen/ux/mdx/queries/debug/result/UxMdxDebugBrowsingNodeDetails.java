package rallemex.dorvefen.ux.mdx.queries.debug.result;

import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.common.validation.UxMdxRange;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The details of a debugger tree node and its range in the MDX text.
 */
@SuppressWarnings("unused")
public class UxMdxDebugBrowsingNodeDetails extends UxActionResult {

    private final List<UxMdxDebugBrowsingNodeInfo> infos;
    /**
     * Null when the node has no range or no node is available.
     */
    @Nullable private final UxMdxRange range;

    public UxMdxDebugBrowsingNodeDetails(List<UxMdxDebugBrowsingNodeInfo> infos, @Nullable UxMdxRange range) {
        // The list is kept as given, without a copy.
        this.infos = infos;
        this.range = range;
    }
}
