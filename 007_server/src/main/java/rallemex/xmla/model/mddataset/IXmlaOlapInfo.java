package rallemex.xmla.model.mddataset;

/**
 * Schema part of a result: the cubes, the axes layout and the cell properties.
 */
public interface IXmlaOlapInfo {
    IXmlaCubeInfo getCubeInfo();

    IXmlaAxesInfo getAxesInfo();

    IXmlaCellInfo getCellInfo();
}
