package rallemex.dorvefen.ux.builder.service;

import rallemex.common.exception.CdError;

/**
 * A builder request that cannot be served (unknown schema or entity, constraint, concurrent
 * modification...); answered as an error reply.
 */
public class UxBuilderSchemaServiceException extends Exception {

    private final CdError<?, ?> error;

    public UxBuilderSchemaServiceException(CdError<?, ?> error) {
        // The message is the code value; the full error stays in getError for the reply.
        super(error.getCode().getValue());
        this.error = error;
    }

    public UxBuilderSchemaServiceException(Throwable cause, CdError<?, ?> error) {
        super(error.getCode().getValue(), cause);
        this.error = error;
    }

    public CdError<?, ?> getError() {
        return error;
    }
}
