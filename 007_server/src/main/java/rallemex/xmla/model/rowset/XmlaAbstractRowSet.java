package rallemex.xmla.model.rowset;

/**
 * Base of the rowset implementations.
 */
public abstract class XmlaAbstractRowSet implements IXmlaRowSet {
    /**
     * Protected: instances come only from subclasses.
     */
    protected XmlaAbstractRowSet() {
    }
}
