package rallemex.dorvefen.gwt.shared.portlets.schemabrowser.model;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeIdentifier;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Nodes of the schema browser.
 */
public class GwtSchemaBrowserTreeInfoModel extends GwtLazyTreeModel<GwtSchemaBrowserTreeNodeModel> {
    private static final long serialVersionUID = 4097357025186214542L;

    protected GwtSchemaBrowserTreeInfoModel() {
    }

    public GwtSchemaBrowserTreeInfoModel(String serverTreeUId, String clientTreeUId, @Nullable GwtLazyTreeNodeIdentifier parentNodeId, List<GwtSchemaBrowserTreeNodeModel> nodeModels) {
        super(serverTreeUId, clientTreeUId, parentNodeId, nodeModels);
    }

    /**
     * Builds a reply with no server tree id, no parent and no nodes. Only the client tree id and
     * the out-of-sync flag are passed on.
     */
    public GwtSchemaBrowserTreeInfoModel(String clientTreeUId, boolean outOfSync) {
        super(clientTreeUId, outOfSync);
    }
}
