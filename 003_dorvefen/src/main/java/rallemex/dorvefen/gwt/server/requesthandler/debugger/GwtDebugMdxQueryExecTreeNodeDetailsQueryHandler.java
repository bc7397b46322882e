/*
 * Builds the detail view of one node in a cached MDX debug execution tree. After the MDX IDE
 * permission check, it fetches the tree from the cache by schema and query id through
 * GwtDebugMdxQueryQueryHandler. It then walks to the node with
 * GwtDebugMdxQueryExecTreeNodeQueryHandler.findNode and copies the node's title, tuple, timings,
 * values, infos and source range into the reply. When no tree is cached, every text field instead
 * holds the translated "notAvailable" label.
 */
package rallemex.dorvefen.gwt.server.requesthandler.debugger;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.base.shared.model.mdx.GwtMdxQueryRange;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractOlapEngineQueryHandler;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.debugger.command.GwtDebugMdxQueryExecTreeNodeDetailsQuery;
import rallemex.dorvefen.gwt.shared.portlets.debugger.model.DebugMdxQueryExecTreeNodeDetails;
import rallemex.dorvefen.gwt.shared.portlets.debugger.model.DebugMdxQueryExecTreeNodeInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugNode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GwtDebugMdxQueryExecTreeNodeDetailsQueryHandler extends GwtAbstractOlapEngineQueryHandler<GwtDebugMdxQueryExecTreeNodeDetailsQuery, DebugMdxQueryExecTreeNodeDetails> {
    @Override
    protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new GwtAbstractQueryHandler.AssertProcessor<GwtDebugMdxQueryExecTreeNodeDetailsQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, GwtDebugMdxQueryExecTreeNodeDetailsQuery request, OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
                // Fails with OlapRoleAuthorizationException when the role lacks MDX IDE access, so
                // handleImpl is never reached for such roles.
                permissions.assertMdxIdeEnabled();
            }
        };
    }

    @Override
    protected DebugMdxQueryExecTreeNodeDetails handleImpl(final DorveFenGwtServerRequestContext dorveFenServerRequestContext, final GwtDebugMdxQueryExecTreeNodeDetailsQuery serverRequest) {
        final OlapNameContext nameContext = dorveFenServerRequestContext.getNameContext();
        final String queryId = serverRequest.getQueryId();
        // A null result means the cache holds no tree for this schema and query id, which selects
        // the "not available" branch below.
        final DebugMdxQueryExecTree debugTree = GwtDebugMdxQueryQueryHandler.getDebugTreeFromCache(dorveFenServerRequestContext, serverRequest.getSchema(), queryId);
        final DebugMdxQueryExecTreeNodeDetails details;
        // The node id's path positions must lead from the tree root to an existing node; findNode
        // skips the first position and follows each later one as a child index.
        if (debugTree != null) {
            // node
            final OlapMdxDebugNode debugTreeNode = GwtDebugMdxQueryExecTreeNodeQueryHandler.findNode(debugTree.getRoot(), serverRequest.getNodeId().getPathPositions());

            // details
            details = new DebugMdxQueryExecTreeNodeDetails(
                debugTreeNode.getTitle(nameContext),
                "",
                debugTreeNode.getTuple(nameContext),
                debugTreeNode.getExecTimeMillisAsString(),
                debugTreeNode.isEvalCached(),
                debugTreeNode.getReturnValueExtraInfo(nameContext),
                debugTreeNode.getFastCrossjoinNonEmptyBehavior(),
                debugTreeNode.getDefaultMembers(nameContext),
                debugTreeNode.getReturnValue(nameContext),
                debugTreeNode.getReturnType(),
                toInfos(debugTreeNode.getInfos()),
                createRange(debugTreeNode.getRange())
            );
        } else {
            final OlapBabylonService babylon = dorveFenServerRequestContext.getBabylonService();
            // The label is translated through the request's Babylon service, so it follows the
            // requester's language setting.
            final String notAvailable = babylon.translate("notAvailable");
            // Non-text slots get null or false, matching the tuple, fast crossjoin behavior, infos
            // and range arguments of the branch above.
            details = new DebugMdxQueryExecTreeNodeDetails(notAvailable, notAvailable, null, notAvailable, false, notAvailable, null, notAvailable, notAvailable, notAvailable, null, null);
        }
        return details;
    }

    /**
     * Returns null for both a null and an empty list, so callers see no difference between them.
     * For example, two infos ("a","1") and ("b","2") become two UI infos in the same order.
     */
    @Nullable
    public static List<DebugMdxQueryExecTreeNodeInfo> toInfos(List<OlapMdxDebugNode.Info> infos) {
        if (infos != null && !infos.isEmpty()) {
            final List<DebugMdxQueryExecTreeNodeInfo> uiInfos = new ArrayList<DebugMdxQueryExecTreeNodeInfo>();
            for (OlapMdxDebugNode.Info info : infos) {
                uiInfos.add(new DebugMdxQueryExecTreeNodeInfo(info.name, info.value));
            }
            return uiInfos;
        }
        return null;
    }

    /**
     * Copies the hash, start, end and line number unchanged; a node without a range yields null.
     */
    @Nullable
    public static GwtMdxQueryRange createRange(@Nullable final OlapMdxDebugNode.Range range) {
        if (range == null) {
            return null;
        }
        return new GwtMdxQueryRange(range.mdxHash, range.from, range.to, range.lineNumber);
    }
}
