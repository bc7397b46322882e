package rallemex.xmla.model.mddataset;

import org.jetbrains.annotations.Nullable;

/**
 * One cell. getError may return null; isOnError says whether the cell holds an error.
 */
public interface IXmlaCell {
    int getOrdinal();

    IXmlaPropertyValue getPropertyValue(int propertyIndex);

    boolean isOnError();

    @Nullable
    IXmlaError getError();
}
