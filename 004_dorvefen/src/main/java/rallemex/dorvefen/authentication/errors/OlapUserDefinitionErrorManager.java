package rallemex.dorvefen.authentication.errors;

import rallemex.dorvefen.contextual.OlapContextualErrorManager;

import java.io.Serializable;

/**
 * Collects the users definitions errors.
 */
public class OlapUserDefinitionErrorManager extends OlapContextualErrorManager<OlapUserDefinitionErrorCode, OlapUserDefinitionError> {
    /**
     * Names this error family for the base manager.
     */
    private static final String NAME = "users definitions";

    public OlapUserDefinitionErrorManager(boolean stopOnError) {
        super(NAME, stopOnError);
    }

    @Override
    protected OlapUserDefinitionErrorException createErrorException(final OlapUserDefinitionError error) {
        return new OlapUserDefinitionErrorException(error);
    }

    @Override
    protected OlapUserDefinitionError createError(final OlapUserDefinitionErrorCode errorCode, final Serializable... params) {
        return new OlapUserDefinitionError(errorCode, params);
    }

    @Override
    protected OlapUserDefinitionError createUnexpectedError(RuntimeException exception) {
        // A runtime exception becomes an UNEXPECTED_ERROR that carries the exception as its
        // parameter.
        return new OlapUserDefinitionError(OlapUserDefinitionErrorCode.UNEXPECTED_ERROR, exception);
    }
}
