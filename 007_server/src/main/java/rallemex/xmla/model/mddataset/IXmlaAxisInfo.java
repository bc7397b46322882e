package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * Schema of one axis: the hierarchies its tuple members come from.
 */
public interface IXmlaAxisInfo {
    String getName();

    List<? extends IXmlaHierarchyInfo> getHierarchyInfo();
}
