package rallemex.dorvefen.ux.mdx.queries.debug;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugNode;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.mdx.queries.debug.result.UxMdxDebugBrowsingNode;
import rallemex.dorvefen.ux.mdx.queries.debug.result.UxMdxDebugBrowsingTree;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Lists the children of a node of the debugger tree; without node id, the root.
 */
public class UxBrowseMdxDebugQuery extends UxAbstractMdxDebugQuery {

    protected UxBrowseMdxDebugQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName, @Nullable List<Integer> nodeId) {
        super(meta, requestId, schemaName, nodeId);
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        OlapMdxDebugNode node = lookupNode(queryContext);
        // No tree or unknown node: the reply succeeds with the requested id and null nodes, not an
        // error.
        if (node == null) {
            return UxReply.actionSuccess(new UxMdxDebugBrowsingTree(nodeId, null));
        }
        OlapNameContext nameContext = queryContext.getOlapEngineRequestContext().getNameContext();
        List<UxMdxDebugBrowsingNode> nodes = new ArrayList<>();
        // Without nodeId only the root is sent, with id [0]; asking for [0] then lists its
        // children, since lookupNode skips the first position.
        if (nodeId == null) {
            List<Integer> rootId = new ArrayList<>();
            rootId.add(0);
            nodes.add(asNode(nameContext, rootId, node));
        } else {
            List<OlapMdxDebugNode> children = node.getChildren();
            for (int ii = 0; ii < children.size(); ii++) {
                // Child ids extend the parent id: children of [0, 2] get [0, 2, 0], [0, 2, 1], and
                // so on; each child gets its own list.
                List<Integer> childId = new ArrayList<>(nodeId);
                childId.add(ii);
                nodes.add(asNode(nameContext, childId, children.get(ii)));
            }
        }
        return UxReply.actionSuccess(new UxMdxDebugBrowsingTree(nodeId, nodes));
    }

    private static UxMdxDebugBrowsingNode asNode(OlapNameContext nameContext, List<Integer> id, OlapMdxDebugNode node) {
        // hasChildren tells the client children exist without sending them now.
        return new UxMdxDebugBrowsingNode(id, node.getTitle(nameContext), node.getExecTimeMillisAsString(), node.isEvalCached(), node.hasChildren());
    }
}
