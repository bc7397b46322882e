package rallemex.dorvefen.gwt.server.requesthandler.debugger;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.server.requesthandler.qeditor.GwtMdxQueryQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.common.command.GwtAbstractMdxQuery;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import org.jetbrains.annotations.Nullable;

/**
 * Runs an MDX query collecting its execution tree (debugger); the tree is kept in the session of
 * the user, per schema, for the debugger to browse it.
 */
public class GwtDebugMdxQueryQueryHandler extends GwtMdxQueryQueryHandler<GwtAbstractMdxQuery, OlapMdxDebugNodeCollector> {

    @Override
    protected OlapMdxDebugNodeCollector createDebuggerProfiler(OlapBabylonService babylonService) {
        // A new collector per run, so trees of earlier runs are not mixed in.
        return new OlapMdxDebugNodeCollector();
    }

    /**
     * The execution tree of the latest debugged query of the schema (null when that is another
     * query).
     */
    @Nullable
    public static DebugMdxQueryExecTree getDebugTreeFromCache(DorveFenServerRequestContext requestContext, String schema, String queryId) {
        final DebugMdxQueryExecTree tree = requestContext.getSessionContext().getMdxDebuggerTree(schema);
        // Only the latest debugged tree per schema is kept. A different query id gives null rather
        // than another query's tree.
        if (tree != null && tree.getQueryId().equals(queryId)) {
            return tree;
        }
        return null;
    }
}
