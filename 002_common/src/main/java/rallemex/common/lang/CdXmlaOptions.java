package rallemex.common.lang;

/**
 * Options of an XMLA answer.
 */
public class CdXmlaOptions {

    /**
     * Excel: integers written as xsd:int when they fit (instead of xsd:long).
     */
    public final boolean excelXsdLong;

    /**
     * Set once here and read straight from the public final field.
     */
    public CdXmlaOptions(final boolean excelXsdLong) {
        this.excelXsdLong = excelXsdLong;
    }
}
