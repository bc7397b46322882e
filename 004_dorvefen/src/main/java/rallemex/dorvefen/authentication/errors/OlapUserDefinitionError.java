package rallemex.dorvefen.authentication.errors;

import rallemex.dorvefen.contextual.OlapContextualError;

import java.io.Serializable;

/**
 * Users definitions (authentication service) error.
 */
public class OlapUserDefinitionError extends OlapContextualError {
    private static final long serialVersionUID = 3365106245779424671L;

    /**
     * Thrown inside OlapUserDefinitionErrorException or collected by
     * OlapUserDefinitionErrorManager.
     */
    public OlapUserDefinitionError(final OlapUserDefinitionErrorCode code, final Serializable... params) {
        super(code, params);
    }
}
