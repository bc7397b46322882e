/*
 * Serves a debug MDX query execution tree to a GWT lazy tree widget, one level of nodes per
 * request. asTreeNode turns each OlapMdxDebugNode into a DebugMdxQueryExecTreeNodeModel. visitTree
 * walks the debug tree depth first and hands each converted node to the visitor from
 * createVisitor, which stamps it with a path id of per-depth child indexes. newRootTreeRequest
 * answers the first request with the root, preloading children when open is set. newRequest wraps
 * the children found for a later lookup, and both build their reply through createResponse.
 */
package rallemex.dorvefen.gwt.server.requesthandler.debugger;

import rallemex.common.collection.CdCollections;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeIdentifier;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreePathTreeNodeIdentifier;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.request.GwtLazyTreeNodesQuery;
import rallemex.dorvefen.gwt.server.lazytree.AbstractLazyTreeCommand;
import rallemex.dorvefen.gwt.server.lazytree.AbstractLazyTreeVisitor;
import rallemex.dorvefen.gwt.server.lazytree.LazyTreeChildrenStruct;
import rallemex.dorvefen.gwt.server.lazytree.LazyTreeVisitor;
import rallemex.dorvefen.gwt.shared.portlets.debugger.model.DebugMdxQueryExecTreeModel;
import rallemex.dorvefen.gwt.shared.portlets.debugger.model.DebugMdxQueryExecTreeNodeModel;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugNode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LazyTreeDebuggerCommand extends AbstractLazyTreeCommand<DebugMdxQueryExecTreeNodeModel> {

    /**
     * Debug tree this command reads; visitTree and newRootTreeRequest both start from its root.
     */
    private final DebugMdxQueryExecTree debugTree;
    private final int maxChildrenCount;
    /**
     * When true, the root reply carries the root's children, and the children of any axes or cells
     * child, instead of the root alone.
     */
    private final boolean open;
    /**
     * Taken once from the request context, so every node title in this command is resolved against
     * the same naming context.
     */
    private final OlapNameContext nameContext;

    public LazyTreeDebuggerCommand(DorveFenServerRequestContext requestContext, OlapBabylonService babylon,
                                   int maxChildrenCount, GwtLazyTreeNodesQuery serverQuery, DebugMdxQueryExecTree debugTree, boolean open) {
        super(babylon, serverQuery);

        this.nameContext = requestContext.getNameContext();
        this.debugTree = debugTree;
        this.maxChildrenCount = maxChildrenCount;
        this.open = open;
    }

    @Override
    protected String getServerTreeUId() {
        // Constant id, the same for every instance, put into every reply that createResponse
        // builds.
        return "DebuggerTreeServerUI";
    }

    @Override
    protected void visitTree(LazyTreeVisitor<DebugMdxQueryExecTreeNodeModel> visitor) {
        OlapMdxDebugNode root = debugTree.getRoot();
        // The root has no UI parent; the null parent makes handlePath start a fresh path and give
        // the root id [0].
        DebugMdxQueryExecTreeNodeModel uiRoot = null;
        visitDebugNode(uiRoot, root, visitor);
    }

    private void visitDebugNode(DebugMdxQueryExecTreeNodeModel parentUiNode, OlapMdxDebugNode debugNode, LazyTreeVisitor<DebugMdxQueryExecTreeNodeModel> visitor) {
        DebugMdxQueryExecTreeNodeModel uiNode = asTreeNode(debugNode);

        // Children are walked only when the visitor accepts this node, so a rejected node prunes
        // its whole subtree. The converted node is passed down as parent so that handlePath can
        // find it in its path.
        if (visitor.acceptNode(parentUiNode, uiNode, -1)) {
            for (OlapMdxDebugNode child : debugNode.getChildren()) {
                visitDebugNode(uiNode, child, visitor);
            }
        }
    }

    private DebugMdxQueryExecTreeNodeModel asTreeNode(OlapMdxDebugNode node) {
        DebugMdxQueryExecTreeNodeModel gwtNode = new DebugMdxQueryExecTreeNodeModel();
        gwtNode.setTitle(node.getTitle(nameContext));
        // Only whether children exist is sent; the children are converted on a later walk when the
        // client asks for them. No node id is set here, since ids come from handlePath or
        // newRootTreeRequest.
        gwtNode.setHasLazyChildren(!node.getChildren().isEmpty());
        if (node.isAxes()) {
            gwtNode.setAxes(true);
        }
        if (node.isCells()) {
            gwtNode.setCells(true);
        }
        return gwtNode;
    }

    @Override
    protected GwtLazyTreeModel onTreeOutOfSync(String clientTreeUId) {
        return new DebugMdxQueryExecTreeModel(clientTreeUId, true);
    }

    @Override
    protected GwtLazyTreeModel newRootTreeRequest() {
        List<DebugMdxQueryExecTreeNodeModel> models = new ArrayList<DebugMdxQueryExecTreeNodeModel>();

        OlapMdxDebugNode root = debugTree.getRoot();
        DebugMdxQueryExecTreeNodeModel rootNode = asTreeNode(root);
        // The root gets path [0], the same id handlePath gives the root during a walk, so lookups
        // by this id match the walked tree.
        rootNode.setNodeId(new GwtLazyTreePathTreeNodeIdentifier("", new int[]{0}));

        if (open) {
            LazyTreeChildrenStruct<DebugMdxQueryExecTreeNodeModel> children = getChildren(rootNode.getNodeId());

            // Axes and cells children are expanded one more level; every other child keeps its
            // lazy flag and is loaded on demand.
            expandAxesAndCells(children.children);

            rootNode.addChildren(children.children);
        }

        models.add(rootNode);

        return createResponse(serverQuery, models, getServerTreeUId());
    }

    private void expandAxesAndCells(List<DebugMdxQueryExecTreeNodeModel> nodes) {
        for (DebugMdxQueryExecTreeNodeModel node : nodes) {
            if (node.isAxes() || node.isCells()) {
                // Uses the id each child received while it was collected. Only the direct children
                // of each axes or cells node are added.
                LazyTreeChildrenStruct<DebugMdxQueryExecTreeNodeModel> children = getChildren(node.getNodeId());
                node.addChildren(children.children);
            }
        }
    }

    @Override
    protected GwtLazyTreeModel newRequest(LazyTreeChildrenStruct<DebugMdxQueryExecTreeNodeModel> node) {
        return createResponse(serverQuery, node.children, getServerTreeUId());
    }

    @SuppressWarnings("unchecked")
    protected DebugMdxQueryExecTreeModel createResponse(GwtLazyTreeNodesQuery command, List<DebugMdxQueryExecTreeNodeModel> models, String serverTreeUId) {
        // Client tree id and parent node id come from the query; both callers pass
        // getServerTreeUId as the server tree id.
        return new DebugMdxQueryExecTreeModel(serverTreeUId, command.getClientTreeUId(), command.getParentNodeId(), models);
    }

    @Override
    public LazyTreeVisitor<DebugMdxQueryExecTreeNodeModel> createVisitor(final GwtLazyTreeNodeIdentifier lookupNodeId, LazyTreeChildrenStruct<DebugMdxQueryExecTreeNodeModel> lookupRes) {
        return new AbstractLazyTreeVisitor<DebugMdxQueryExecTreeNodeModel>(lookupNodeId, lookupRes, -1, maxChildrenCount) {
            // Chain of nodes from the root to the node last seen, used to find how deep a new
            // child sits.
            final ArrayList<DebugMdxQueryExecTreeNodeModel> parentPath = new ArrayList<DebugMdxQueryExecTreeNodeModel>();
            // Child index at each depth of parentPath; the first n entries form the id of a node
            // at depth n-1.
            final TIntArrayList childrenCount = new TIntArrayList();

            @Override
            protected boolean isInBranch(GwtLazyTreeNodeIdentifier lookupNodeId, DebugMdxQueryExecTreeNodeModel parent) {
                // A node without a parent, or whose parent has no id yet, counts as inside the
                // branch. Otherwise the lookup id must be a GwtLazyTreePathTreeNodeIdentifier or
                // the cast fails.
                if (parent != null && parent.getNodeId() != null) {
                    return parent.getNodeId().isInBranch((GwtLazyTreePathTreeNodeIdentifier) lookupNodeId);
                }
                return true;
            }

            @Override
            protected void handlePath(DebugMdxQueryExecTreeNodeModel parent, DebugMdxQueryExecTreeNodeModel child) {
                // A root restarts the path: with empty counters, resetValue(0) inserts 0 and the
                // root id becomes [0].
                if (parent == null) {
                    parentPath.clear();
                    parentPath.add(child);

                    resetValue(0);
                    child.setNodeId(new GwtLazyTreePathTreeNodeIdentifier("", childrenCount.toNativeArray(0, 1)));
                } else {
                    int idx = parentPath.indexOf(parent);
                    // A parent missing from the path starts a new two-entry path, and the child's
                    // counter at depth 1 is reset to 0.
                    if (idx < 0) {
                        parentPath.clear();
                        parentPath.add(parent);
                        parentPath.add(child);

                        resetValue(parentPath.size() - 1);
                    } else {
                        // shrink
                        CdCollections.shrinkTo(parentPath, idx + 1);

                        parentPath.add(child);

                        incrementValue(parentPath.size() - 1);
                    }
                    // Only the first parentPath.size() counters form the id; entries beyond that
                    // are left as they are.
                    int[] pathAsArray = childrenCount.toNativeArray(0, parentPath.size());
                    child.setNodeId(new GwtLazyTreePathTreeNodeIdentifier("", pathAsArray));
                }
            }

            @Override
            protected DebugMdxQueryExecTreeNodeModel getMoreChildren() {
                // A node flagged with setMore instead of a converted debug node, titled with the
                // babylon translation of "more".
                DebugMdxQueryExecTreeNodeModel node = new DebugMdxQueryExecTreeNodeModel();
                String caption = LazyTreeDebuggerCommand.this.babylon.translate("more", new Serializable[0]);
                node.setTitle(caption);
                node.setMore(true);
                return node;
            }

            protected void incrementValue(int index) {
                // A depth seen for the first time starts at 0 instead of 1.
                if (index >= childrenCount.size()) {
                    resetValue(index);
                } else {
                    int value = childrenCount.get(index) + 1;
                    childrenCount.set(index, value);
                }
            }

            protected void resetValue(int index) {
                if (index >= childrenCount.size()) {
                    // For an index equal to the size, insert appends a new 0.
                    childrenCount.insert(index, 0);
                } else {
                    childrenCount.set(index, 0);
                }
            }

        };
    }
}
