package rallemex.xmla.model.mddataset;

import org.jetbrains.annotations.Nullable;

/**
 * Cells can be looked up by ordinal or by coordinates; either lookup may return null.
 */
public interface IXmlaCellData {
    int getMaxOrdinal();

    @Nullable
    IXmlaCell getCellByOrdinal(int ordinal);

    @Nullable
    IXmlaCell getCell(int... coordinates);
}
