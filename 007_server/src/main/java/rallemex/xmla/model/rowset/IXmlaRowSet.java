package rallemex.xmla.model.rowset;

/**
 * Tabular result of an XMLA execute: a title row (column names) and the data rows. A blank rowset
 * has neither.
 */
public interface IXmlaRowSet {
    /**
     * Check this first: a blank rowset may throw from getTitle and getRows.
     */
    boolean isBlank();

    IXmlaRowSetDataRow getTitle();

    Iterable<? extends IXmlaRowSetDataRow> getRows();
}
