package rallemex.dorvefen.gwt.server.requesthandler.schemabrowser;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeModel;
import rallemex.dorvefen.gwt.server.lazytree.LazyTreeChildrenStruct;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.command.GwtSchemaBrowserLazyTreeQuery;
import rallemex.dorvefen.gwt.shared.portlets.schemabrowser.model.GwtSchemaBrowserTreeNodeModel;
import rallemex.dorvefen.olap.schema.IOlapSchema;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import java.util.List;

/**
 * As the schema browser command, but the children returned come with their own children already
 * loaded (one more level, or every level when deep): e.g. the cubes of a schema with their
 * dimensions, saving the client a round trip per node.
 */
public class LazyTreeSchemaBrowserPrefetchCommand extends LazyTreeSchemaBrowserCommand {

    private final boolean deep;

    public LazyTreeSchemaBrowserPrefetchCommand(DorveFenServerRequestContext requestContext, int maxChildrenCount,
                                                GwtSchemaBrowserLazyTreeQuery serverQuery, String engineUid,
                                                Iterable<IOlapSchema> allSchemas, boolean deep) {
        super(requestContext, maxChildrenCount, serverQuery, engineUid, allSchemas);
        this.deep = deep;
    }

    @Override
    protected GwtLazyTreeModel newRequest(LazyTreeChildrenStruct<GwtSchemaBrowserTreeNodeModel> node) {
        // Children are filled in before the reply is built, so they are sent in the same reply as
        // their parent.
        prefetch(node.children, deep);
        return super.newRequest(node);
    }

    private void prefetch(List<GwtSchemaBrowserTreeNodeModel> nodes, boolean recursive) {
        for (GwtSchemaBrowserTreeNodeModel child : nodes) {
            // Skipped: the "more" placeholder, nodes without lazy children, and nodes without an
            // id.
            if (child.isMoreElement() || !child.hasLazyChildren() || child.getNodeId() == null) {
                continue;
            }
            final LazyTreeChildrenStruct<GwtSchemaBrowserTreeNodeModel> children = getChildren(child.getNodeId());
            // Without deep, only one extra level is attached. With deep, recursion continues down
            // to the levels, which have no children.
            if (recursive) {
                prefetch(children.children, true);
            }
            // Children are attached after their own prefetch, so a deep child arrives with its
            // whole subtree.
            child.addChildren(children.children);
        }
    }
}
