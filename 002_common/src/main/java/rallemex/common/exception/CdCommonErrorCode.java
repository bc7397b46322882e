package rallemex.common.exception;

import org.jetbrains.annotations.PropertyKey;

/**
 * Codes of the common module; equality needs the same class too, so a subclass code with the same
 * value is a different code.
 */
public class CdCommonErrorCode extends CdErrorCode {
    private static final long serialVersionUID = -2196326420470416925L;

    /**
     * Every code below starts with it, e.g. the value "CD_GENERAL_ERROR".
     */
    public static final String PREFIX = "CD_";

    public static final CdCommonErrorCode GENERAL_ERROR = new CdCommonErrorCode(PREFIX + "GENERAL_ERROR");
    public static final CdCommonErrorCode TYPE_CANNOT_BE_INSTANTIATED = new CdCommonErrorCode(PREFIX + "TYPE_CANNOT_BE_INSTANTIATED");
    public static final CdCommonErrorCode CLASS_WITHOUT_DEFAULT_CONSTRUCTOR = new CdCommonErrorCode(PREFIX + "CLASS_WITHOUT_DEFAULT_CONSTRUCTOR");
    public static final CdCommonErrorCode UNABLE_TO_INVOKE_CLASS_CONSTRUCTOR = new CdCommonErrorCode(PREFIX + "UNABLE_TO_INVOKE_CLASS_CONSTRUCTOR");
    public static final CdCommonErrorCode IMPOSSIBLE_TO_INSTANTIATE_ABSTRACT_CLASS = new CdCommonErrorCode(PREFIX + "IMPOSSIBLE_TO_INSTANTIATE_ABSTRACT_CLASS");
    public static final CdCommonErrorCode ACCESS_TO_THE_CONSTRUCTOR_DENIED = new CdCommonErrorCode(PREFIX + "ACCESS_TO_THE_CONSTRUCTOR_DENIED");
    public static final CdCommonErrorCode FIELD_VALUE_CANNOT_BE_SET = new CdCommonErrorCode(PREFIX + "FIELD_VALUE_CANNOT_BE_SET");
    public static final CdCommonErrorCode FIELD_VALUE_CANNOT_BE_GET = new CdCommonErrorCode(PREFIX + "FIELD_VALUE_CANNOT_BE_GET");

    /**
     * The value is a key of the CdCommonErrorCode resource bundle; these codes never localize
     * their parameters.
     */
    protected CdCommonErrorCode(@PropertyKey(resourceBundle = "rallemex.common.exception.CdCommonErrorCode") final String value) {
        super(value);
    }
}
