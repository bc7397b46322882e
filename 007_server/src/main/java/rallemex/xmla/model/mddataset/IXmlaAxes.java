package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * The axes of one multidimensional result, as a list.
 */
public interface IXmlaAxes {
    List<? extends IXmlaAxis> getAxes();
}
