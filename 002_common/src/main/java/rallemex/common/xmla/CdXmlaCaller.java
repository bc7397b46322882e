package rallemex.common.xmla;

/**
 * The client of an XMLA request: some answers are adapted to it.
 */
public enum CdXmlaCaller {
    Generic,
    Excel,
    PowerBI,
    Tableau,
    ic3;

    /**
     * The caller whose answers are the same as this one's (the answers kept in the result store
     * are shared between them).
     */
    public CdXmlaCaller toResultStoreKey() {
        // Excel, and any constant not listed here, shares Generic's stored answers. A new caller
        // with its own answers must be added here.
        switch (this) {
            case PowerBI:
            case Tableau:
            case ic3:
                return this;
            default:
                return Generic;
        }
    }
}
