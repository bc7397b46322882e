package rallemex.dorvefen.authorization.errors;

import rallemex.dorvefen.contextual.OlapContextualError;

import java.io.Serializable;

/**
 * Defines an authorized applications roles definitions error.<br>
 * <br>
 */
public class OlapRoleDefinitionError extends OlapContextualError {
    /**
     * Keep this value unchanged so that serialized errors can still be read.
     */
    private static final long serialVersionUID = -1672542986300417312L;

    public OlapRoleDefinitionError(final OlapRoleDefinitionErrorCode code, final Serializable... params) {
        super(code, params);
    }
}
