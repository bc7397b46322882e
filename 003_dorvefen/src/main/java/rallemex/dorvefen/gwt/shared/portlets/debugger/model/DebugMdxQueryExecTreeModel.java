package rallemex.dorvefen.gwt.shared.portlets.debugger.model;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeIdentifier;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Nodes of the execution tree of an MDX query (debugger).
 */
public class DebugMdxQueryExecTreeModel extends GwtLazyTreeModel<DebugMdxQueryExecTreeNodeModel> {
    private static final long serialVersionUID = -7117300862658627213L;

    protected DebugMdxQueryExecTreeModel() {
    }

    /**
     * Carries one batch of child nodes under parentNodeId, which may be null.
     */
    public DebugMdxQueryExecTreeModel(String serverTreeUId, String clientTreeUId, @Nullable GwtLazyTreeNodeIdentifier parentNodeId, List<DebugMdxQueryExecTreeNodeModel> nodeModels) {
        super(serverTreeUId, clientTreeUId, parentNodeId, nodeModels);
    }

    /**
     * Passes no node list to the base, only the client tree id and the outOfSync flag.
     */
    public DebugMdxQueryExecTreeModel(String clientTreeUId, boolean outOfSync) {
        super(clientTreeUId, outOfSync);
    }
}
