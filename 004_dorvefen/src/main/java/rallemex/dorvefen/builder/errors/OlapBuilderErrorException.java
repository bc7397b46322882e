package rallemex.dorvefen.builder.errors;

import rallemex.dorvefen.contextual.OlapContextualErrorException;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Builder error raised as an exception. When ignoreDataLine is set, the row being processed is
 * skipped instead of the error being reported again for that row.
 */
public class OlapBuilderErrorException extends OlapContextualErrorException {
    private static final long serialVersionUID = 2911405981232170637L;

    private final boolean ignoreDataLine;

    public OlapBuilderErrorException(final OlapBuilderError error) {
        this(null, error);
    }

    public OlapBuilderErrorException(@Nullable final Throwable cause, final OlapBuilderError error) {
        this(cause, false, error);
    }

    /**
     * The only constructor that sets ignoreDataLine from a caller's value. Of the public ones,
     * only the boolean-and-code constructor passes it through; all others fix it to false.
     */
    private OlapBuilderErrorException(@Nullable final Throwable cause, final boolean ignoreDataLine, final OlapBuilderError error) {
        super(cause, error);
        this.ignoreDataLine = ignoreDataLine;
    }

    public OlapBuilderErrorException(final OlapBuilderErrorCode code, final Serializable... params) {
        this(null, false, new OlapBuilderError(code, params));
    }

    public OlapBuilderErrorException(final boolean ignoreDataLine, final OlapBuilderErrorCode code, final Serializable... params) {
        this(null, ignoreDataLine, new OlapBuilderError(code, params));
    }

    public OlapBuilderErrorException(@Nullable final Throwable cause, final OlapBuilderErrorCode code, final Serializable... params) {
        this(cause, false, new OlapBuilderError(code, params));
    }

    public boolean isIgnoreDataLine() {
        return ignoreDataLine;
    }

    /**
     * The cast holds because every constructor hands super an OlapBuilderError, and those are only
     * built from an OlapBuilderErrorCode.
     */
    @Override
    public OlapBuilderErrorCode getErrorCode() {
        return (OlapBuilderErrorCode) (getError().getCode());
    }

    @Override
    public OlapBuilderError getError() {
        return (OlapBuilderError) (super.getError());
    }
}
