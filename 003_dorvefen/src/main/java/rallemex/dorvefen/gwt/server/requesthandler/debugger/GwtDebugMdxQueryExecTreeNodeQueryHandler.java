/*
 * Serves the lazy tree of an MDX debug execution tree, one requested parent node at a time. After
 * the MDX IDE permission check, it loads the cached debug tree by schema and query id. It then
 * lets a LazyTreeDebuggerCommand build the tree model, with child counts capped by a server
 * property. If no tree is cached, it returns an empty model for the same client tree and parent
 * node. Its static findNode is also used by the node details handler to locate a node from its
 * path.
 */
package rallemex.dorvefen.gwt.server.requesthandler.debugger;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeModel;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.debugger.command.GwtDebugMdxQueryExecTreeNodeQuery;
import rallemex.dorvefen.gwt.shared.portlets.debugger.model.DebugMdxQueryExecTreeModel;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugNode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.util.ArrayList;
import java.util.Arrays;

public class GwtDebugMdxQueryExecTreeNodeQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtDebugMdxQueryExecTreeNodeQuery, DebugMdxQueryExecTreeModel> {
    @Override
    protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new GwtAbstractQueryHandler.AssertProcessor<GwtDebugMdxQueryExecTreeNodeQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, GwtDebugMdxQueryExecTreeNodeQuery request, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
                permissions.assertMdxIdeEnabled();
            }
        };
    }

    @Override
    protected DebugMdxQueryExecTreeModel handleImpl(DorveFenGwtServerRequestContext dorveFenServerRequestContext, GwtDebugMdxQueryExecTreeNodeQuery serverQuery) {
        final String queryId = serverQuery.getQueryId();
        // A null tree means nothing is cached for this schema and query id.
        final DebugMdxQueryExecTree debugTree = GwtDebugMdxQueryQueryHandler.getDebugTreeFromCache(dorveFenServerRequestContext, serverQuery.getSchema(), queryId);

        final GwtLazyTreeModel treeModel;
        if (debugTree != null) {
            final LazyTreeDebuggerCommand lazyTreeCommand = createLazyTreeDebuggerCommand(dorveFenServerRequestContext, serverQuery, debugTree);
            // The command receives the request context, translation service, child limit, query
            // and tree, and builds the model itself.
            treeModel = lazyTreeCommand.call();
        } else {
            // An empty child list keyed by the client tree id and parent node id gives the client
            // a valid answer with no children.
            treeModel = new DebugMdxQueryExecTreeModel("DebuggerTreeServerUI", serverQuery.getClientTreeUId(), serverQuery.getParentNodeId(), new ArrayList<>());
        }
        // The cast relies on the command's call returning a DebugMdxQueryExecTreeModel; any other
        // GwtLazyTreeModel subtype would fail here with ClassCastException.
        return (DebugMdxQueryExecTreeModel) treeModel;
    }

// static tool

    public static OlapMdxDebugNode findNode(OlapMdxDebugNode root, int[] pathPositions) {
        // The first path position stands for the root itself, so a path of length 0 or 1 returns
        // root unchanged.
        OlapMdxDebugNode node = root;
        if (pathPositions.length > 1) {
            // For example, [0, 2, 1] becomes [2, 1] and resolves to root's child 2, then that
            // node's child 1.
            final int[] positions = Arrays.copyOfRange(pathPositions, 1, pathPositions.length);
            for (int i : positions) {
                node = node.getChildren().get(i);
            }
        }
        return node;
    }

// command

    protected LazyTreeDebuggerCommand createLazyTreeDebuggerCommand(DorveFenServerRequestContext dorveFenServerRequestContext, GwtDebugMdxQueryExecTreeNodeQuery serverQuery, DebugMdxQueryExecTree debugTree) {
        final OlapBabylonService babylon = dorveFenServerRequestContext.getBabylonService();
        // Read from server properties on each request, so a changed setting applies to the next
        // tree expansion.
        final int maxChildrenCount = dorveFenServerRequestContext.getServerProperties().getMaxChildrenCountForMdxDebugger();
        return new LazyTreeDebuggerCommand(dorveFenServerRequestContext, babylon, maxChildrenCount, serverQuery, debugTree, false);
    }
}
