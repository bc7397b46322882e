package rallemex.xmla.model.mddataset;

/**
 * Multidimensional result of an XMLA execute: olap info (schema), axes and cell data.
 */
public interface IXmlaMDDataSet {
    /**
     * When isBlank returns true, the other getters must not be called.
     */
    boolean isBlank();

    IXmlaOlapInfo getOlapInfo();

    IXmlaAxes getAxes();

    IXmlaCellData getCellData();
}
