package rallemex.dorvefen.gwt.server.lazytree;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeIdentifier;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.request.GwtLazyTreeNodesQuery;

/**
 * Answers a lazy tree query: the root nodes, or the children of a node found visiting the tree.
 */
public abstract class AbstractLazyTreeCommand<MODEL extends GwtLazyTreeNodeModel> {

    protected final OlapBabylonService babylon;
    protected final GwtLazyTreeNodesQuery serverQuery;

    protected AbstractLazyTreeCommand(OlapBabylonService babylon, GwtLazyTreeNodesQuery serverQuery) {
        this.babylon = babylon;
        this.serverQuery = serverQuery;
    }

    public GwtLazyTreeModel call() {
        final String serverTreeUId = serverQuery.getServerTreeUId();
        // A query without a server tree id skips this check; a differing id means the client tree
        // is stale, so no node lookup is tried.
        if (serverTreeUId != null && !serverTreeUId.equals(getServerTreeUId())) {
            return onTreeOutOfSync(serverQuery.getClientTreeUId());
        }
        final GwtLazyTreeNodeIdentifier parentNodeId = serverQuery.getParentNodeId();
        // No parent means the root level, answered without visiting the tree.
        if (parentNodeId == null) {
            return newRootTreeRequest();
        }
        return newRequest(getChildren(parentNodeId));
    }

    /**
     * Runs visitTree with a visitor that fills res; a node id never matched leaves it empty.
     */
    protected LazyTreeChildrenStruct<MODEL> getChildren(GwtLazyTreeNodeIdentifier nodeId) {
        final LazyTreeChildrenStruct<MODEL> res = new LazyTreeChildrenStruct<>();
        visitTree(createVisitor(nodeId, res));
        return res;
    }

    protected abstract String getServerTreeUId();

    protected abstract void visitTree(LazyTreeVisitor<MODEL> visitor);

    protected abstract GwtLazyTreeModel onTreeOutOfSync(String clientTreeUId);

    protected abstract GwtLazyTreeModel newRootTreeRequest();

    protected abstract GwtLazyTreeModel newRequest(LazyTreeChildrenStruct<MODEL> node);

    /**
     * The visitor has to write into lookupRes, which getChildren returns to newRequest.
     */
    public abstract LazyTreeVisitor<MODEL> createVisitor(GwtLazyTreeNodeIdentifier lookupNodeId, LazyTreeChildrenStruct<MODEL> lookupRes);
}
