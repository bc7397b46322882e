/*
 * Specialises OlapContextualErrorManager for role definitions. Every constructor passes the fixed
 * name "roles definitions", and the three overridden factory methods make the errors and
 * exceptions it builds OlapRoleDefinitionError and OlapRoleDefinitionErrorException instances. The
 * constructors differ only in whether a stopOnError flag and an IOlapContextual context are
 * supplied.
 */
package rallemex.dorvefen.authorization.errors;

import rallemex.dorvefen.contextual.IOlapContextual;
import rallemex.dorvefen.contextual.OlapContextualErrorManager;

import java.io.Serializable;

/**
 * Defines an authorized applications roles definitions error manager.<br>
 * <br>
 */
public class OlapRoleDefinitionErrorManager extends
        OlapContextualErrorManager<OlapRoleDefinitionErrorCode, OlapRoleDefinitionError> {
    private static final String NAME = "roles definitions";

    @SuppressWarnings("unused")
    public OlapRoleDefinitionErrorManager() {
        super(NAME);
    }

    public OlapRoleDefinitionErrorManager(boolean stopOnError) {
        super(NAME, stopOnError);
    }

    public OlapRoleDefinitionErrorManager(Iterable<IOlapContextual> context, boolean stopOnError) {
        super(NAME, context, stopOnError);
    }

    @Override
    protected OlapRoleDefinitionErrorException createErrorException(final OlapRoleDefinitionError error) {
        return new OlapRoleDefinitionErrorException(error);
    }

    @Override
    protected OlapRoleDefinitionError createError(final OlapRoleDefinitionErrorCode errorCode,
                                                 final Serializable... params) {
        // Builds the error from whichever OlapRoleDefinitionErrorCode constant and parameters it
        // is given.
        return new OlapRoleDefinitionError(errorCode, params);
    }

    @Override
    protected OlapRoleDefinitionError createUnexpectedError(RuntimeException exception) {
        // Passes the exception along with UNEXPECTED_ERROR.
        return new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR, exception);
    }
}
