package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * The tuples of one axis, as a list.
 */
public interface IXmlaTuples {
    List<? extends IXmlaTuple> getTuples();
}
