package rallemex.dorvefen.builder.errors;

import rallemex.dorvefen.contextual.IOlapContextual;
import rallemex.dorvefen.contextual.OlapContextualErrorManager;

import java.io.Serializable;

/**
 * Collects (or, with stopOnError, throws at the first one) the errors found while validating and
 * building a schema.
 */
public class OlapBuilderErrorManager extends OlapContextualErrorManager<OlapBuilderErrorCode, OlapBuilderError> {
    /**
     * Every constructor hands the base the same name, so all builder error managers are reported
     * under it.
     */
    private static final String NAME = "schema builder";

    public OlapBuilderErrorManager() {
        super(NAME);
    }

    public OlapBuilderErrorManager(boolean stopOnError) {
        super(NAME, stopOnError);
    }

    /**
     * Starts with the given contexts, while stopOnError chooses between collecting errors and
     * throwing at the first one.
     */
    public OlapBuilderErrorManager(Iterable<IOlapContextual> context, boolean stopOnError) {
        super(NAME, context, stopOnError);
    }

    @Override
    protected OlapBuilderErrorException createErrorException(final OlapBuilderError error) {
        return new OlapBuilderErrorException(error);
    }

    @Override
    protected OlapBuilderError createError(final OlapBuilderErrorCode errorCode, final Serializable... params) {
        return new OlapBuilderError(errorCode, params);
    }

    @Override
    protected OlapBuilderError createUnexpectedError(RuntimeException exception) {
        return new OlapBuilderError(OlapBuilderErrorCode.UNEXPECTED_ERROR, exception);
    }
}
