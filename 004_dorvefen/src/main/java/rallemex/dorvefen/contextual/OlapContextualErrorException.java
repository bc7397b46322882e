package rallemex.dorvefen.contextual;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.exception.OlapErrorCode;

import org.jetbrains.annotations.Nullable;

/**
 * A contextual error raised as an (unchecked) exception, e.g. by an error manager that stops on
 * the first error.
 */
public class OlapContextualErrorException extends CdRuntimeException {
    private static final long serialVersionUID = -1911938209874414449L;

    /**
     * The error carries the code; the cause, when present, is the exception that led to it.
     */
    public OlapContextualErrorException(@Nullable final Throwable cause, final OlapContextualError error) {
        super(cause, error);
    }

    @Override
    public OlapErrorCode getErrorCode() {
        return getError().getCode();
    }

    @Override
    public OlapContextualError getError() {
        // The constructor only passes an OlapContextualError to the superclass, which this cast
        // relies on.
        return (OlapContextualError) super.getError();
    }
}
