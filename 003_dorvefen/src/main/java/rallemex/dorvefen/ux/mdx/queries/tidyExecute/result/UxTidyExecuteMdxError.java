package rallemex.dorvefen.ux.mdx.queries.tidyExecute.result;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.validation.UxJavaNativeErrors;
import rallemex.dorvefen.ux.common.validation.UxMdxRange;

import org.jetbrains.annotations.Nullable;

/**
 * Error of a tidy script run or of one of its statements.
 */
@SuppressWarnings("unused")
public class UxTidyExecuteMdxError implements UxSerializable {

    /**
     * Same fields as UxExecuteMdxError, so both error kinds carry code, message, editor range and
     * native errors alike.
     */
    private final String code;
    private final String message;
    @Nullable private final UxMdxRange range;
    @Nullable private final UxJavaNativeErrors javaNativeErrors;

    /**
     * Error with no editor position, such as a failure of the whole tidy script.
     */
    public UxTidyExecuteMdxError(String code, String message) {
        this(code, message, null, null);
    }

    public UxTidyExecuteMdxError(String code, String message, @Nullable UxMdxRange range, @Nullable UxJavaNativeErrors javaNativeErrors) {
        this.code = code;
        this.message = message;
        this.range = range;
        this.javaNativeErrors = javaNativeErrors;
    }
}
