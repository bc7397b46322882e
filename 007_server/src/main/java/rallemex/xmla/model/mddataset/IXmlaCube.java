package rallemex.xmla.model.mddataset;

import java.util.Date;

/**
 * A cube reported in the CubeInfo part, with its last update time.
 */
public interface IXmlaCube {
    String getName();

    Date getLastUpdate();
}
