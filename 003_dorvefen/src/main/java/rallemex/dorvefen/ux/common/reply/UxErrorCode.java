package rallemex.dorvefen.ux.common.reply;

import rallemex.common.exception.CdErrorCode;

/**
 * Error codes of the UX API; the value is the key of the message in the UxErrorCode bundle.
 */
public class UxErrorCode extends CdErrorCode {

    /**
     * Codes travel inside serializable errors, so this identifier must stay fixed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each value must match a key of the UxErrorCode message bundle; renaming a value breaks the
     * lookup of its message. The UX_ prefix keeps these keys apart from other error codes.
     */
    public static final UxErrorCode ERROR_UNEXPECTED = new UxErrorCode("UX_ERROR_UNEXPECTED");
    public static final UxErrorCode REQUEST_UNKNOWN = new UxErrorCode("UX_REQUEST_UNKNOWN");
    public static final UxErrorCode REPLY_SERIALIZATION_ERROR = new UxErrorCode("UX_REPLY_SERIALIZATION_ERROR");
    public static final UxErrorCode CANCELLED = new UxErrorCode("UX_CANCELLED");
    public static final UxErrorCode TIMEOUT = new UxErrorCode("UX_TIMEOUT");
    public static final UxErrorCode NOT_AUTHORIZED = new UxErrorCode("UX_NOT_AUTHORIZED");
    public static final UxErrorCode NOT_AUTHORIZED_REFRESH = new UxErrorCode("UX_NOT_AUTHORIZED_REFRESH");

    /**
     * Request parameter problems: absent, of the wrong type, or holding a value that is not
     * accepted.
     */
    public static final UxErrorCode PARAM_MISSING = new UxErrorCode("UX_PARAM_MISSING");
    public static final UxErrorCode PARAM_TYPE_MISMATCH = new UxErrorCode("UX_PARAM_TYPE_MISMATCH");
    public static final UxErrorCode PARAM_UNEXPECTED_VALUE = new UxErrorCode("UX_PARAM_UNEXPECTED_VALUE");

    public static final UxErrorCode FILE_IO_ERROR = new UxErrorCode("UX_FILE_IO_ERROR");
    public static final UxErrorCode FILE_NOT_FOUND = new UxErrorCode("UX_FILE_NOT_FOUND");
    public static final UxErrorCode FILE_UNKNOWN = new UxErrorCode("UX_FILE_UNKNOWN");

    /**
     * A request names an entity that does not exist.
     */
    public static final UxErrorCode ALERT_UNKNOWN = new UxErrorCode("UX_ALERT_UNKNOWN");
    public static final UxErrorCode PLUGIN_UNKNOWN = new UxErrorCode("UX_PLUGIN_UNKNOWN");
    public static final UxErrorCode SERVICE_UNKNOWN = new UxErrorCode("UX_SERVICE_UNKNOWN");
    public static final UxErrorCode SERVICE_ACTION_UNKNOWN = new UxErrorCode("UX_SERVICE_ACTION_UNKNOWN");
    public static final UxErrorCode TENANT_UNKNOWN = new UxErrorCode("UX_TENANT_UNKNOWN");
    public static final UxErrorCode USER_UNKNOWN = new UxErrorCode("UX_USER_UNKNOWN");
    public static final UxErrorCode SCHEDULER_MISSING_ALERT_DEFINITION = new UxErrorCode("UX_SCHEDULER_MISSING_ALERT_DEFINITION");
    public static final UxErrorCode LOAD_PARTITIONS_ERROR = new UxErrorCode("UX_LOAD_PARTITIONS_ERROR");

    public static final UxErrorCode BUILDER_MODEL_NOT_FOUND = new UxErrorCode("UX_BUILDER_MODEL_NOT_FOUND");
    public static final UxErrorCode SCHEMA_CONSTRAINT_ERROR = new UxErrorCode("UX_SCHEMA_CONSTRAINT_ERROR");
    public static final UxErrorCode SCHEMA_CONSTRAINT_ERROR_EX = new UxErrorCode("UX_SCHEMA_CONSTRAINT_ERROR_EX");

    /**
     * Private, so the set of codes is exactly the constants declared here; a new code needs a new
     * constant and a bundle entry.
     */
    private UxErrorCode(final String value) {
        super(value);
    }
}
