package rallemex.dorvefen.authentication.errors;

import rallemex.dorvefen.exception.OlapErrorCode;

import org.jetbrains.annotations.PropertyKey;

/**
 * Users definitions (authentication service) error codes.
 */
public class OlapUserDefinitionErrorCode extends OlapErrorCode {
    private static final long serialVersionUID = 2787310294440331161L;

    /**
     * Every code value starts with "USERS_", which keeps these codes apart from the codes of other
     * families.
     */
    public static final String PREFIX = "USERS_";

    public static final OlapUserDefinitionErrorCode UNEXPECTED_ERROR = new OlapUserDefinitionErrorCode(PREFIX + "UNEXPECTED_ERROR");
    public static final OlapUserDefinitionErrorCode FIELD_IS_NULL = new OlapUserDefinitionErrorCode(PREFIX + "FIELD_IS_NULL");
    public static final OlapUserDefinitionErrorCode FIELD_IS_EMPTY = new OlapUserDefinitionErrorCode(PREFIX + "FIELD_IS_EMPTY");
    public static final OlapUserDefinitionErrorCode AUTHENTICATION_SERVICE_SETUP_ERROR = new OlapUserDefinitionErrorCode(PREFIX + "AUTHENTICATION_SERVICE_SETUP_ERROR");
    public static final OlapUserDefinitionErrorCode AUTHENTICATION_SERVICE_SETUP_FATAL_ERROR = new OlapUserDefinitionErrorCode(PREFIX + "AUTHENTICATION_SERVICE_SETUP_FATAL_ERROR");

    /**
     * The value must be a key of the named resource bundle. The constructor is protected, so only
     * this class and its subclasses create codes.
     */
    protected OlapUserDefinitionErrorCode(@PropertyKey(resourceBundle = "rallemex.dorvefen.authentication.errors.OlapUserDefinitionErrorCode") String value) {
        super(value);
    }
}
