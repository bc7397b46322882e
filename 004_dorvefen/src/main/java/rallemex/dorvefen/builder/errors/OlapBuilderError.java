package rallemex.dorvefen.builder.errors;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.contextual.OlapContextualError;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * One error found while validating or building a schema. An error raised elsewhere (e.g. by an
 * MDX evaluation or a row listener) may be kept as the cause of this builder error.
 */
public class OlapBuilderError extends OlapContextualError {
    private static final long serialVersionUID = -4437410386524513186L;

    /**
     * Null when built with the constructor that takes no cause.
     */
    @Nullable
    private final CdError cause;

    public OlapBuilderError(final OlapBuilderErrorCode code, final Serializable... params) {
        this(null, code, params);
    }

    /**
     * The cause is a CdError rather than a Throwable, so it is only kept and returned here, never
     * chained as an exception cause by this class.
     */
    public OlapBuilderError(@Nullable final CdError cause, final OlapBuilderErrorCode code, final Serializable... params) {
        super(code, params);
        this.cause = cause;
    }

    @Nullable
    public CdError getCause() {
        return cause;
    }
}
