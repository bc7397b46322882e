package rallemex.dorvefen.ux.mdx.queries.execute.result;

import rallemex.dorvefen.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * Summary of one statement of a multi-statement script.
 */
@SuppressWarnings("unused")
public class UxExecuteMdxResultInfo implements UxSerializable {

    /**
     * Set by the producer; isError hands it back so the script result can flag a failed statement.
     */
    private final boolean error;
    private final String type;
    /**
     * Nullable; the constructor accepts a null details text.
     */
    @Nullable private final String details;

    public UxExecuteMdxResultInfo(boolean error, String type, @Nullable String details) {
        this.error = error;
        this.type = type;
        this.details = details;
    }

    public boolean isError() {
        return error;
    }
}
