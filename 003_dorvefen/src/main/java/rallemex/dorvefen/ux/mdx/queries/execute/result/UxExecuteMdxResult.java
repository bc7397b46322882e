package rallemex.dorvefen.ux.mdx.queries.execute.result;

import rallemex.dorvefen.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * Result of one statement: an error, a data set (pivot JSON, tidy table...) or nothing (command).
 */
@SuppressWarnings("unused")
public class UxExecuteMdxResult implements UxSerializable {

    /**
     * The public constructors set at most one of error and data set; both null means a command
     * with nothing to return.
     */
    @Nullable private final UxExecuteMdxError error;
    @Nullable private final Object dataSet;

    public UxExecuteMdxResult() {
        this(null, null);
    }

    public UxExecuteMdxResult(UxExecuteMdxError error) {
        this(error, null);
    }

    public UxExecuteMdxResult(Object dataSet) {
        this(null, dataSet);
    }

    private UxExecuteMdxResult(@Nullable UxExecuteMdxError error, @Nullable Object dataSet) {
        this.error = error;
        this.dataSet = dataSet;
    }

    /**
     * Only the error decides; a null data set alone is not an error.
     */
    public boolean isMdxOnError() {
        return error != null;
    }
}
