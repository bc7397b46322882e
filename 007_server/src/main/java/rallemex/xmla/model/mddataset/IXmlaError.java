package rallemex.xmla.model.mddataset;

import org.jetbrains.annotations.Nullable;

/**
 * Error of a cell: a code, plus a description that may be null.
 */
public interface IXmlaError {
    String getCode();

    @Nullable
    String getDescription();
}
