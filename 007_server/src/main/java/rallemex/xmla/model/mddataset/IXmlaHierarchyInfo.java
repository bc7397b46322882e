package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * A hierarchy on an axis, with the member properties it reports.
 */
public interface IXmlaHierarchyInfo {
    String getUniqueName();

    List<? extends IXmlaDimensionProperty> getProperties();
}
