package rallemex.dorvefen.gwt.shared.portlets.debugger.model;

import java.io.Serializable;

/**
 * A (name, value) information of a node of the execution tree.
 */
public class DebugMdxQueryExecTreeNodeInfo implements Serializable {
    private static final long serialVersionUID = 8409736154471862116L;

    private String name;
    private String value;

    protected DebugMdxQueryExecTreeNodeInfo() {
    }

    /**
     * One name/value pair; nothing here prevents duplicate names within a node's list.
     */
    public DebugMdxQueryExecTreeNodeInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
