package rallemex.dorvefen.gwt.base.shared.widget.lazytree.request;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeIdentifier;

import org.jetbrains.annotations.Nullable;

/**
 * Asks for the children of a node of a lazy tree (the root nodes without parent).
 */
public abstract class GwtLazyTreeNodesQuery<REPLY extends GwtInfo, ID extends GwtLazyTreeNodeIdentifier> extends GwtAbstractOlapEngineQuery<REPLY> {
    private static final long serialVersionUID = 6119306153302659713L;

    @Nullable
    private String serverTreeUId;
    private String clientTreeUId;
    @Nullable
    private ID parentNodeId;

    protected GwtLazyTreeNodesQuery() {
    }

    /**
     * A null serverTreeUId skips the sync check on the server; otherwise an id differing from the
     * server tree gets an out-of-sync reply.
     */
    protected GwtLazyTreeNodesQuery(@Nullable String serverTreeUId, String clientTreeUId, @Nullable ID parentNodeId) {
        this.serverTreeUId = serverTreeUId;
        this.clientTreeUId = clientTreeUId;
        this.parentNodeId = parentNodeId;
    }

    @Nullable
    public String getServerTreeUId() {
        return serverTreeUId;
    }

    public String getClientTreeUId() {
        return clientTreeUId;
    }

    @Nullable
    public ID getParentNodeId() {
        return parentNodeId;
    }

    /**
     * A null parent asks for the root nodes instead of the children of a node.
     */
    public void setParentNodeId(@Nullable ID parentNodeId) {
        this.parentNodeId = parentNodeId;
    }
}
