package rallemex.xmla.model.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;

/**
 * One declared cell property. The three flags mark CellOrdinal, FormattedValue and Value.
 */
public interface IXmlaCellProperty {
    String getName();

    String getXmlaName();

    CdXmlaSchemaType getXmlaType();

    boolean isCellOrdinal();

    boolean isFormattedValue();

    boolean isValue();
}
