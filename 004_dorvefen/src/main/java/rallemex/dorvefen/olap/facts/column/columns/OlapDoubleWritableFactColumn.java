package rallemex.dorvefen.olap.facts.column.columns;

/**
 * Column whose facts can be overwritten with a raw double (write-back).
 */
public interface OlapDoubleWritableFactColumn {

    /**
     * Replaces the row's fact in place. Write-backs go into a column obtained from
     * copyForWriteBack.
     */
    void setQuickRawFact(int rowId, double value);

    /**
     * A new column of the same type holding the same facts, to write the write-backs in.
     */
    OlapScalarEntityFactColumn copyForWriteBack();
}
