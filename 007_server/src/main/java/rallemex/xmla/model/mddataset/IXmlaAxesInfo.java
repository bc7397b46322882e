package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * One schema description per axis, for the OlapInfo AxesInfo part.
 */
public interface IXmlaAxesInfo {
    List<? extends IXmlaAxisInfo> getAxisInfo();
}
