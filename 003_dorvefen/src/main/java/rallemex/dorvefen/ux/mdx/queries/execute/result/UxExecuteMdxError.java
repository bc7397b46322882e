package rallemex.dorvefen.ux.mdx.queries.execute.result;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.validation.UxJavaNativeErrors;
import rallemex.dorvefen.ux.common.validation.UxMdxRange;

import org.jetbrains.annotations.Nullable;

/**
 * Error of a script or of one statement: code, message and where it is in the editor text.
 */
@SuppressWarnings("unused")
public class UxExecuteMdxError implements UxSerializable {

    private final String code;
    private final String message;
    /**
     * Both range and native errors may be null; the two-argument constructor leaves them null.
     */
    @Nullable private final UxMdxRange range;
    @Nullable private final UxJavaNativeErrors javaNativeErrors;

    /**
     * Error with no editor position, such as a failure of the whole script.
     */
    public UxExecuteMdxError(String code, String message) {
        this(code, message, null, null);
    }

    public UxExecuteMdxError(String code, String message, @Nullable UxMdxRange range, @Nullable UxJavaNativeErrors javaNativeErrors) {
        this.code = code;
        this.message = message;
        this.range = range;
        this.javaNativeErrors = javaNativeErrors;
    }
}
