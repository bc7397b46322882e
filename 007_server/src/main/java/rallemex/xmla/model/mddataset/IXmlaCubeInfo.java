package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * The cubes a result refers to, for the OlapInfo CubeInfo part.
 */
public interface IXmlaCubeInfo {
    List<IXmlaCube> getCubes();
}
