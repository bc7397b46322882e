package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * A tuple member: the hierarchy it belongs to and its property values.
 */
public interface IXmlaMember {
    String getHierarchyUniqueName();

    /**
     * Aligned by position with getValues().
     */
    @SuppressWarnings("rawtypes")
    List getProperties();

    List<? extends IXmlaPropertyValue> getValues();
}
