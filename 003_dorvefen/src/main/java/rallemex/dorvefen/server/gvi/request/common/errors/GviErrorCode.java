/*
 * Defines the error codes that the GVI request layer reports, as shared constants of a CdErrorCode
 * subclass. Each constant's value is PREFIX joined to a name, so TIMEOUT holds "GVI_TIMEOUT". The
 * constructor's @PropertyKey annotation marks that value as a key of the GviErrorCode resource
 * bundle, which lets IDE inspections flag a code whose key the bundle lacks. Callers such as the
 * discussion queries pass these constants to GviError together with message parameters.
 */
package rallemex.dorvefen.server.gvi.request.common.errors;

import rallemex.common.exception.CdErrorCode;

import org.jetbrains.annotations.PropertyKey;

public class GviErrorCode extends CdErrorCode {
    /**
     * Prepended to every code below, so changing it changes every key and each entry of the
     * resource bundle would have to be renamed with it.
     */
    public static final String PREFIX = "GVI_";

    /**
     * Built once at class load. A new code should follow this same PREFIX pattern and needs a
     * matching key in the bundle named on the constructor, as the annotation there checks.
     */
    public static final GviErrorCode UNEXPECTED_ERROR = new GviErrorCode(PREFIX + "UNEXPECTED_ERROR");
    public static final GviErrorCode INTERNAL_ERROR = new GviErrorCode(PREFIX + "INTERNAL_ERROR");
    public static final GviErrorCode PARSE_DS_ERROR = new GviErrorCode(PREFIX + "PARSE_DS_ERROR");
    public static final GviErrorCode PARSE_REQUEST_ERROR = new GviErrorCode(PREFIX + "PARSE_REQUEST_ERROR");
    public static final GviErrorCode MISSING_SCHEMA = new GviErrorCode(PREFIX + "MISSING_SCHEMA");
    public static final GviErrorCode MDX_EVAL_ERROR = new GviErrorCode(PREFIX + "MDX_EVAL_ERROR");
    public static final GviErrorCode MDX_AXIS_COUNT = new GviErrorCode(PREFIX + "MDX_AXIS_COUNT");
    public static final GviErrorCode MDX_TYPE_UNEXPECTED = new GviErrorCode(PREFIX + "MDX_TYPE_UNEXPECTED");
    public static final GviErrorCode MDX_MEMBERS_EXPECTED = new GviErrorCode(PREFIX + "MEMBERS_EXPECTED");
    public static final GviErrorCode DATA_SOURCE_NOT_FOUND = new GviErrorCode(PREFIX + "DATA_SOURCE_NOT_FOUND");
    public static final GviErrorCode DATA_SOURCE_STATEMENT_ERROR = new GviErrorCode(PREFIX + "DATA_SOURCE_STATEMENT_ERROR");
    public static final GviErrorCode SERVICE_ERROR = new GviErrorCode(PREFIX + "SERVICE_ERROR");
    public static final GviErrorCode CANCELLED = new GviErrorCode(PREFIX + "CANCELLED");
    public static final GviErrorCode TIMEOUT = new GviErrorCode(PREFIX + "TIMEOUT");
    public static final GviErrorCode ACCESS_NOT_AUTHORIZED = new GviErrorCode(PREFIX + "ACCESS_NOT_AUTHORIZED");
    public static final GviErrorCode USER_MISMATCH = new GviErrorCode(PREFIX + "USER_MISMATCH");
    public static final GviErrorCode NOT_AUTH = new GviErrorCode(PREFIX + "NOT_AUTH");
    public static final GviErrorCode NOT_AUTH_USER = new GviErrorCode(PREFIX + "NOT_AUTH_USER");
    public static final GviErrorCode NOT_AUTH_USER_MISMATCH = new GviErrorCode(PREFIX + "NOT_AUTH_USER_MISMATCH");
    public static final GviErrorCode NOT_AUTH_NO_CREDENTIALS = new GviErrorCode(PREFIX + "NOT_AUTH_NO_CREDENTIALS");
    public static final GviErrorCode NOT_AUTH_ROLE_MISSING = new GviErrorCode(PREFIX + "NOT_AUTH_ROLE_MISSING");
    public static final GviErrorCode NOT_AUTH_ROLE_USER_COUNT = new GviErrorCode(PREFIX + "NOT_AUTH_ROLE_USER_COUNT");
    public static final GviErrorCode FILTER_ERROR = new GviErrorCode(PREFIX + "FILTER_ERROR");
    public static final GviErrorCode FILTER_MDX_EVAL_ERROR = new GviErrorCode(PREFIX + "FILTER_MDX_EVAL_ERROR");
    public static final GviErrorCode FILTER_MDX_MEMBERS_EXPECTED = new GviErrorCode(PREFIX + "FILTER_MDX_MEMBERS_EXPECTED");
    public static final GviErrorCode PRINT_NOT_ENABLED = new GviErrorCode(PREFIX + "PRINT_NOT_ENABLED");
    public static final GviErrorCode PRINT_ERROR = new GviErrorCode(PREFIX + "PRINT_ERROR");
    public static final GviErrorCode PRINT_ERROR_429 = new GviErrorCode(PREFIX + "PRINT_ERROR_429");
    public static final GviErrorCode BATCH_ERROR = new GviErrorCode(PREFIX + "BATCH_ERROR");
    public static final GviErrorCode RESPONSE_SERIALIZATION_ERROR = new GviErrorCode(PREFIX + "RESPONSE_SERIALIZATION_ERROR");
    public static final GviErrorCode AI_CHAT_ERROR = new GviErrorCode(PREFIX + "AI_CHAT_ERROR");

    /**
     * Java serialization compares this number when reading an instance back, so keeping it fixed
     * lets serialized codes stay readable while the class gains new constants.
     */
    private static final long serialVersionUID = 6792093958852332576L;

    /**
     * Protected, so only this class and its subclasses create codes. The value goes to CdErrorCode
     * unchanged, and the annotation ties it to a key in the named bundle.
     */
    protected GviErrorCode(@PropertyKey(resourceBundle = "rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode") final String value) {
        super(value);
    }
}
