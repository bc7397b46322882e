package rallemex.dorvefen.olap.facts.column.columns;

/**
 * Column whose facts can be overwritten with a raw double (write-back).
 */
public interface OlapDoubleWritableFactColumn {

    void setQuickRawFact(int rowId, double value);
}
