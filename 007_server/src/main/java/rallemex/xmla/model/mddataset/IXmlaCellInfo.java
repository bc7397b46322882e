package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * The cell properties declared in the OlapInfo CellInfo part.
 */
public interface IXmlaCellInfo {
    List<? extends IXmlaCellProperty> getCellProperties();
}
