package rallemex.dorvefen.gwt.base.shared.widget.lazytree.model;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The children of a node of a lazy tree (or the root nodes); out of sync when the tree of the
 * server changed since the client loaded it (the client then reloads the whole tree).
 */
public class GwtLazyTreeModel<MODEL extends GwtLazyTreeNodeModel> implements GwtInfo {
    private static final long serialVersionUID = -1938373311726917183L;

    @Nullable
    private String serverTreeUId;
    private String clientTreeUId;
    @Nullable
    private GwtLazyTreeNodeIdentifier parentNodeId;
    private List<MODEL> nodeModels = new ArrayList<>();
    private boolean outOfSync;

    protected GwtLazyTreeModel() {
        //serialization purpose
    }

    /**
     * A regular reply: the children of parentNodeId, or the root nodes when it is null, tagged
     * with the server tree id the client sends back in later queries.
     */
    public GwtLazyTreeModel(@Nullable String serverTreeUId, String clientTreeUId, @Nullable GwtLazyTreeNodeIdentifier parentNodeId, List<MODEL> nodeModels) {
        this.serverTreeUId = serverTreeUId;
        this.clientTreeUId = clientTreeUId;
        this.parentNodeId = parentNodeId;
        this.nodeModels = nodeModels;
    }

    /**
     * A reply with no nodes: serverTreeUId and parentNodeId stay null and nodeModels stays empty;
     * used with outOfSync true to make the client reload.
     */
    public GwtLazyTreeModel(String clientTreeUId, boolean outOfSync) {
        this.clientTreeUId = clientTreeUId;
        this.outOfSync = outOfSync;
    }

    @Nullable
    public String getServerTreeUId() {
        return serverTreeUId;
    }

    public String getClientTreeUId() {
        return clientTreeUId;
    }

    @Nullable
    public GwtLazyTreeNodeIdentifier getParentNodeId() {
        return parentNodeId;
    }

    public List<MODEL> getNodeModels() {
        return nodeModels;
    }

    public boolean isOutOfSync() {
        return outOfSync;
    }
}
