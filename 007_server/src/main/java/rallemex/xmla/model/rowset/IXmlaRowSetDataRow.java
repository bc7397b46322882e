package rallemex.xmla.model.rowset;

import rallemex.xmla.model.mddataset.IXmlaPropertyValue;

/**
 * One row of a flat rowset: its values and, per column, the element name they are written under.
 */
public interface IXmlaRowSetDataRow {
    /**
     * The number of columns; get and getXmlElementName take a column position within it.
     */
    int size();

    IXmlaPropertyValue get(int col);

    String getXmlElementName(int col);
}
