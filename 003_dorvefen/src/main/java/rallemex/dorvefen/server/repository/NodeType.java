/*
 * Fixed node kinds, each identified by a name. The two dashboard kinds also answer true for their
 * plain counterpart, so a test for "report:Label" accepts a dashboard label as well. The matching
 * works in one direction only.
 */
package rallemex.dorvefen.server.repository;

public class NodeType {
    public final static NodeType LABEL = new NodeType("report:Label");
    /**
     * For example, LABEL_DASHBOARD.isNodeType("report:Label") is true, but
     * LABEL.isNodeType("report:LabelDashboard") is false.
     */
    public final static NodeType LABEL_DASHBOARD = new NodeType("report:LabelDashboard") {
        @Override
        public boolean isNodeType(String nodeTypeName) {
            return super.isNodeType(nodeTypeName) || "report:Label".equals(nodeTypeName);
        }
    };
    public final static NodeType DOC = new NodeType("report:Doc");
    public final static NodeType DOC_DASHBOARD = new NodeType("report:DocDashboard") {
        @Override
        public boolean isNodeType(String nodeTypeName) {
            return super.isNodeType(nodeTypeName) || "report:Doc".equals(nodeTypeName);
        }
    };

    private final String name;

    /**
     * Protected, so new kinds come only from this package or from subclasses such as the anonymous
     * ones above.
     */
    protected NodeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isNodeType(String nodeTypeName) {
        return name.equals(nodeTypeName);
    }
}
