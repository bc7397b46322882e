package rallemex.dorvefen.authentication.errors;

import rallemex.dorvefen.contextual.OlapContextualErrorException;

import java.io.Serializable;

/**
 * Users definitions error raised as an exception.
 */
public class OlapUserDefinitionErrorException extends OlapContextualErrorException {
    private static final long serialVersionUID = -8012357735062468361L;

    public OlapUserDefinitionErrorException(final OlapUserDefinitionError error) {
        super(null, error);
    }

    public OlapUserDefinitionErrorException(final OlapUserDefinitionErrorCode code, final Serializable... params) {
        this(new OlapUserDefinitionError(code, params));
    }

    @Override
    public OlapUserDefinitionErrorCode getErrorCode() {
        // Both casts hold because both constructors pass an OlapUserDefinitionError built from an
        // OlapUserDefinitionErrorCode.
        return (OlapUserDefinitionErrorCode) getError().getCode();
    }

    @Override
    public OlapUserDefinitionError getError() {
        return (OlapUserDefinitionError) super.getError();
    }
}
