/*
 * Declares a fixed catalogue of error codes as shared constants, each created once during class
 * initialisation by passing the prefix MDX_ plus an upper-case name to the protected constructor.
 * The constructor hands that key straight to the CdErrorCode superclass. Its parameter is
 * annotated as a property key of the bundle named after this class, so tooling that reads the
 * annotation can match each constant to a message entry. Callers reach the codes through the
 * public static fields, and subclasses may add further codes through the same constructor.
 */
package rallemex.common.mdx.error;

import rallemex.common.exception.CdErrorCode;

import org.jetbrains.annotations.PropertyKey;

/**
 * Error codes of the common mdx package; the messages are looked up in the resource bundle of this class.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CdMdxErrorCode extends CdErrorCode {
    // Every key below is built as PREFIX plus a suffix. Because PREFIX is a static final String
    // set from a literal, each concatenation is a compile-time constant, so PREFIX + "TIMEOUT"
    // folds to "MDX_TIMEOUT" and does not depend on PREFIX being initialised first. Changing this
    // value renames every key at once, so every bundle entry would have to be renamed with it.
    public static final String PREFIX = "MDX_";

    // Each constant is a single instance created when the class is initialised and then shared by
    // all users. In every entry here the text after the prefix repeats the field name, so
    // CANCELLED carries the key MDX_CANCELLED. Keeping that match lets a key found in the bundle
    // be traced back to its field.
    public static final CdMdxErrorCode CANCELLED = new CdMdxErrorCode(
            PREFIX + "CANCELLED"
    );
    // Like CANCELLED, this key has no SCAN_ or PARSE_ stem after the prefix: it resolves to
    // MDX_TIMEOUT, which sets it apart from the two large groups that follow.
    public static final CdMdxErrorCode TIMEOUT = new CdMdxErrorCode(
            PREFIX + "TIMEOUT"
    );

    // The SCAN_ entries run from here down to SCAN_INCONSISTENCY_ERROR. Each of their keys starts
    // with MDX_SCAN_, for example MDX_SCAN_UNSUPPORTED_CHAR, so a new entry in this group needs a
    // bundle key with the same stem.
    public static final CdMdxErrorCode SCAN_UNSUPPORTED_CHAR = new CdMdxErrorCode(
            PREFIX + "SCAN_UNSUPPORTED_CHAR"
    );
    public static final CdMdxErrorCode SCAN_INVALID_PARAM = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_PARAM"
    );
    public static final CdMdxErrorCode SCAN_INVALID_ANNOTATION = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_ANNOTATION"
    );
    public static final CdMdxErrorCode SCAN_INVALID_PREPROCESSOR = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_PREPROCESSOR"
    );
    public static final CdMdxErrorCode SCAN_INVALID_NUMBER = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_NUMBER"
    );
    // The single and double string-end codes are separate constants with separate keys,
    // MDX_SCAN_INVALID_SINGLE_STRING_END and MDX_SCAN_INVALID_DOUBLE_STRING_END. Code that raises
    // one must pick the field that matches its case, because the two never share a message.
    public static final CdMdxErrorCode SCAN_INVALID_SINGLE_STRING_END = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_SINGLE_STRING_END"
    );
    public static final CdMdxErrorCode SCAN_INVALID_DOUBLE_STRING_END = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_DOUBLE_STRING_END"
    );
    // The start and end variants of the amp-delimited id code are distinct keys. The plain
    // delimited-id end code below is a third, unrelated key, so each of the three needs its own
    // bundle entry.
    public static final CdMdxErrorCode SCAN_INVALID_AMP_DELIMITED_ID_START = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_AMP_DELIMITED_ID_START"
    );
    public static final CdMdxErrorCode SCAN_INVALID_AMP_DELIMITED_ID_END = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_AMP_DELIMITED_ID_END"
    );
    public static final CdMdxErrorCode SCAN_INVALID_DELIMITED_ID_END = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_DELIMITED_ID_END"
    );
    public static final CdMdxErrorCode SCAN_EMPTY_DELIMITED_ID = new CdMdxErrorCode(
            PREFIX + "SCAN_EMPTY_DELIMITED_ID"
    );
    public static final CdMdxErrorCode SCAN_INVALID_EOL = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_EOL"
    );
    public static final CdMdxErrorCode SCAN_INVALID_COMMENT_START = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_COMMENT_START"
    );
    public static final CdMdxErrorCode SCAN_INVALID_MULTI_LINE_COMMENT_END = new CdMdxErrorCode(
            PREFIX + "SCAN_INVALID_MULTI_LINE_COMMENT_END"
    );
    public static final CdMdxErrorCode SCAN_INCONSISTENCY_ERROR = new CdMdxErrorCode(
            PREFIX + "SCAN_INCONSISTENCY_ERROR"
    );

    // The PARSE_ entries start here and run to the end of the list. Each key begins with
    // MDX_PARSE_, for example MDX_PARSE_NOT_SUPPORTED, and the finer stems after it group related
    // codes, such as the ANNOTATION, FUNCTION, AUTHORIZATION and PERSPECTIVE blocks further down.
    public static final CdMdxErrorCode PARSE_NOT_SUPPORTED = new CdMdxErrorCode(
            PREFIX + "PARSE_NOT_SUPPORTED"
    );
    public static final CdMdxErrorCode PARSE_EXCEL_DOT_MEMBERS = new CdMdxErrorCode(
            PREFIX + "PARSE_EXCEL_DOT_MEMBERS"
    );
    public static final CdMdxErrorCode PARSE_EXCEL_FILTER_HELPER_SET = new CdMdxErrorCode(
            PREFIX + "PARSE_EXCEL_FILTER_HELPER_SET"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED"
    );
    public static final CdMdxErrorCode PARSE_MISSING = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING"
    );

    // A key is just its string, so PARSE_MISSING_OPTION and PARSE_MISSING resolve to
    // MDX_PARSE_MISSING_OPTION and MDX_PARSE_MISSING. These are two unrelated bundle entries even
    // though one name extends the other.
    public static final CdMdxErrorCode PARSE_MISSING_OPTION = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_OPTION"
    );

    public static final CdMdxErrorCode PARSE_MISSING_CUBE = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_CUBE"
    );
    public static final CdMdxErrorCode PARSE_MISSING_WITH_SELECT = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_WITH_SELECT"
    );
    public static final CdMdxErrorCode PARSE_MISSING_CELL_PROPERTIES = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_CELL_PROPERTIES"
    );
    public static final CdMdxErrorCode PARSE_MISSING_CELL_PROPERTIES_ID = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_CELL_PROPERTIES_ID"
    );
    // Fields ending in _X are separate constants from their counterparts without it.
    // PARSE_MISSING_CELL_PROPERTIES_ID and PARSE_MISSING_CELL_PROPERTIES_ID_X resolve to two
    // different keys and so two different messages, and the same holds for
    // PARSE_UNEXPECTED_STATEMENT and PARSE_UNEXPECTED_STATEMENT_X.
    public static final CdMdxErrorCode PARSE_MISSING_CELL_PROPERTIES_ID_X = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_CELL_PROPERTIES_ID_X"
    );
    public static final CdMdxErrorCode PARSE_MISSING_MEMBER_SET_WITH = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_MEMBER_SET_WITH"
    );
    public static final CdMdxErrorCode PARSE_MISSING_EXPRESSION = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_EXPRESSION"
    );
    // This field differs from PARSE_MISSING_FUNC_PROPERTY_NAME further down only by FUNCTION
    // versus FUNC. The two keys are distinct strings, so each needs its own bundle entry, and code
    // comparing against one will not match the other.
    public static final CdMdxErrorCode PARSE_MISSING_FUNCTION_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_FUNCTION_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_MISSING_IDENTIFIER = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_IDENTIFIER"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_CELL_PROPERTIES_ID_KEY = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_CELL_PROPERTIES_ID_KEY"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_END_OF_STATEMENT = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_END_OF_STATEMENT"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_STATEMENT = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_STATEMENT"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_STATEMENT_X = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_STATEMENT_X"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_STATEMENT_IN_FUNCTION = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_STATEMENT_IN_FUNCTION"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_EMPTY_STATEMENT = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_EMPTY_STATEMENT"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_RETURN_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_RETURN_NAME"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_RETURN_ID = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_RETURN_ID"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_WITH_SUB_SELECTED = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_WITH_SUB_SELECTED"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_ANNOTATION = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_ANNOTATION"
    );
    // The annotation codes from here onward share the MDX_PARSE_ stem and then vary in wording,
    // for example UNKNOWN_ANNOTATION versus USER_ANNOTATION_MISSING_ROLE_NAME. Look each one up by
    // its exact field name rather than by a common prefix.
    public static final CdMdxErrorCode PARSE_UNKNOWN_ANNOTATION = new CdMdxErrorCode(
            PREFIX + "PARSE_UNKNOWN_ANNOTATION"
    );
    public static final CdMdxErrorCode PARSE_USER_ANNOTATION_MISSING_ROLE_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_USER_ANNOTATION_MISSING_ROLE_NAME"
    );
    public static final CdMdxErrorCode PARSE_CACHE_ANNOTATION_MISSING_MODE = new CdMdxErrorCode(
            PREFIX + "PARSE_CACHE_ANNOTATION_MISSING_MODE"
    );
    public static final CdMdxErrorCode PARSE_CACHE_ANNOTATION_MISSING_MAX_SIZE = new CdMdxErrorCode(
            PREFIX + "PARSE_CACHE_ANNOTATION_MISSING_MAX_SIZE"
    );
    public static final CdMdxErrorCode PARSE_CACHE_ANNOTATION_MAX_SIZE_POSITIVE = new CdMdxErrorCode(
            PREFIX + "PARSE_CACHE_ANNOTATION_MAX_SIZE_POSITIVE"
    );
    // The four value-for-annotation-param codes that follow split the missing value by kind:
    // generic, string, int and bool. Each kind resolves to its own key, so a check for one kind
    // must use the matching field.
    public static final CdMdxErrorCode PARSE_MISSING_PARAM_FOR_ANNOTATION = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_PARAM_FOR_ANNOTATION"
    );
    public static final CdMdxErrorCode PARSE_MISSING_VALUE_FOR_ANNOTATION_PARAM = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_VALUE_FOR_ANNOTATION_PARAM"
    );
    public static final CdMdxErrorCode PARSE_MISSING_STRING_VALUE_FOR_ANNOTATION_PARAM = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_STRING_VALUE_FOR_ANNOTATION_PARAM"
    );
    public static final CdMdxErrorCode PARSE_MISSING_INT_VALUE_FOR_ANNOTATION_PARAM = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_INT_VALUE_FOR_ANNOTATION_PARAM"
    );
    public static final CdMdxErrorCode PARSE_MISSING_BOOL_VALUE_FOR_ANNOTATION_PARAM = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_BOOL_VALUE_FOR_ANNOTATION_PARAM"
    );
    public static final CdMdxErrorCode PARSE_PROP_ANNOTATION_UNKNOWN = new CdMdxErrorCode(
            PREFIX + "PARSE_PROP_ANNOTATION_UNKNOWN"
    );
    public static final CdMdxErrorCode PARSE_PROP_ANNOTATION_READ_ONLY = new CdMdxErrorCode(
            PREFIX + "PARSE_PROP_ANNOTATION_READ_ONLY"
    );
    public static final CdMdxErrorCode PARSE_PROP_ANNOTATION_TYPE = new CdMdxErrorCode(
            PREFIX + "PARSE_PROP_ANNOTATION_TYPE"
    );
    public static final CdMdxErrorCode PARSE_INVALID_NAME_SET_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_NAME_SET_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_MEASURE_GROUP_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_MEASURE_GROUP_NAME"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_MEASURE_GROUP_NAMES = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_MEASURE_GROUP_NAMES"
    );
    public static final CdMdxErrorCode PARSE_ITEM_MISSING_PARAM = new CdMdxErrorCode(
            PREFIX + "PARSE_ITEM_MISSING_PARAM"
    );
    public static final CdMdxErrorCode PARSE_ITEM_EXTRA_PARAM = new CdMdxErrorCode(
            PREFIX + "PARSE_ITEM_EXTRA_PARAM"
    );
    public static final CdMdxErrorCode PARSE_ITEM_UNKNOWN_FUNCTION = new CdMdxErrorCode(
            PREFIX + "PARSE_ITEM_UNKNOWN_FUNCTION"
    );
    public static final CdMdxErrorCode PARSE_DUPLICATED_FUNCTION = new CdMdxErrorCode(
            PREFIX + "PARSE_DUPLICATED_FUNCTION"
    );
    public static final CdMdxErrorCode PARSE_CONST_FUNCTION_ARGS = new CdMdxErrorCode(
            PREFIX + "PARSE_CONST_FUNCTION_ARGS"
    );
    // The FUNCTION_NAME and FUNCTION_ARG_NAME codes come in MULTI_PART_ID, DELIMITED_ID and KEY
    // forms. Each form is a separate key, for example MDX_PARSE_FUNCTION_NAME_KEY versus
    // MDX_PARSE_FUNCTION_ARG_NAME_KEY, so the name and argument cases never share a message.
    public static final CdMdxErrorCode PARSE_FUNCTION_NAME_MULTI_PART_ID = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_NAME_MULTI_PART_ID"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_NAME_DELIMITED_ID = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_NAME_DELIMITED_ID"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_NAME_KEY = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_NAME_KEY"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_CUBE = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_CUBE"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_CACHED = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_CACHED"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_NAME_MULTI_PART_ID = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_ARG_NAME_MULTI_PART_ID"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_NAME_DELIMITED_ID = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_ARG_NAME_DELIMITED_ID"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_TYPE_DELIMITED_ID = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_ARG_TYPE_DELIMITED_ID"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_NAME_KEY = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_ARG_NAME_KEY"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_TYPE_KEY = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_ARG_TYPE_KEY"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_NAME_INVALID = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_ARG_NAME_INVALID"
    );
    public static final CdMdxErrorCode PARSE_FUNCTION_ARG_DUPLICATED = new CdMdxErrorCode(
            PREFIX + "PARSE_FUNCTION_ARG_DUPLICATED"
    );
    public static final CdMdxErrorCode PARSE_PROPERTY_DUPLICATED = new CdMdxErrorCode(
            PREFIX + "PARSE_PROPERTY_DUPLICATED"
    );
    public static final CdMdxErrorCode PARSE_INVALID_ACTION_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_ACTION_NAME"
    );
    // The category codes pair a KEY variant with a plain one.
    // MDX_PARSE_INVALID_CATEGORY_HIERARCHY_NAME_KEY and MDX_PARSE_INVALID_CATEGORY_HIERARCHY_NAME
    // are distinct entries, and the member-name pair below follows the same pattern.
    public static final CdMdxErrorCode PARSE_INVALID_CATEGORY_HIERARCHY_NAME_KEY = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_CATEGORY_HIERARCHY_NAME_KEY"
    );
    public static final CdMdxErrorCode PARSE_INVALID_CATEGORY_HIERARCHY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_CATEGORY_HIERARCHY_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_CATEGORY_MEMBER_NAME_KEY = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_CATEGORY_MEMBER_NAME_KEY"
    );
    public static final CdMdxErrorCode PARSE_INVALID_CATEGORY_MEMBER_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_CATEGORY_MEMBER_NAME"
    );
    public static final CdMdxErrorCode PARSE_MISSING_CATEGORY_MEMBER_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_CATEGORY_MEMBER_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_CATEGORY_MEMBER_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_CATEGORY_MEMBER_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_CALC_MEMBER_NAME_KEY = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_CALC_MEMBER_NAME_KEY"
    );
    public static final CdMdxErrorCode PARSE_MISSING_CALC_MEMBER_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_CALC_MEMBER_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_CALC_MEMBER_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_CALC_MEMBER_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_MISSING_SET_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_SET_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_SET_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_SET_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_COMMA_LAST_AXIS = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_COMMA_LAST_AXIS"
    );
    public static final CdMdxErrorCode PARSE_MISSING_COMMA_AFTER_AXIS = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_COMMA_AFTER_AXIS"
    );
    public static final CdMdxErrorCode PARSE_MISSING_DIM_PROPERTIES = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_DIM_PROPERTIES"
    );
    public static final CdMdxErrorCode PARSE_INVALID_PROPERTY_NAME_KEY = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_PROPERTY_NAME_KEY"
    );
    public static final CdMdxErrorCode PARSE_MISSING_AXIS_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_AXIS_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_AXIS_NUMBER = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_AXIS_NUMBER"
    );
    public static final CdMdxErrorCode PARSE_INVALID_AXIS_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_AXIS_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_CUBE_NAME_KEY = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_CUBE_NAME_KEY"
    );
    public static final CdMdxErrorCode PARSE_INVALID_ID_EOF = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_ID_EOF"
    );
    public static final CdMdxErrorCode PARSE_INVALID_ID_KEYWORD = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_ID_KEYWORD"
    );
    public static final CdMdxErrorCode PARSE_INVALID_ID = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_ID"
    );
    public static final CdMdxErrorCode PARSE_EMPTY_CASE = new CdMdxErrorCode(
            PREFIX + "PARSE_EMPTY_CASE"
    );
    public static final CdMdxErrorCode PARSE_UNKNOWN_FUNCTION_PROPERTY = new CdMdxErrorCode(
            PREFIX + "PARSE_UNKNOWN_FUNCTION_PROPERTY"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_FUNCTION_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_FUNCTION_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_UNKNOWN_TIDY_POST_PROCESSOR = new CdMdxErrorCode(
            PREFIX + "PARSE_UNKNOWN_TIDY_POST_PROCESSOR"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_TIDY_POST_PROCESSOR_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_TIDY_POST_PROCESSOR_NAME"
    );
    public static final CdMdxErrorCode PARSE_MISSING_TIDY_POST_PROCESSOR_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_TIDY_POST_PROCESSOR_NAME"
    );
    public static final CdMdxErrorCode PARSE_EMPTY_TUPLE = new CdMdxErrorCode(
            PREFIX + "PARSE_EMPTY_TUPLE"
    );
    // Every key in this block shares the MDX_PARSE_AUTHORIZATION_ stem, for example
    // MDX_PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_IF. Entries carrying PP_ come first, followed
    // by the expression, name, line-type, scope, read-write and minus codes.
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_IF = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_IF"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_ELSE_WO_IF = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_ELSE_WO_IF"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_WO_IF = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_WO_IF"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_MISSING = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDIF_MISSING"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_FOREACH_TYPE = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_FOREACH_TYPE"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_FOREACH = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_NESTED_FOREACH"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_WO_FOREACH = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_WO_FOREACH"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_MISSING = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_ENDFOREACH_MISSING"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_PP_IF_WITHIN_FOREACH = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_PP_IF_WITHIN_FOREACH"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_EXPRESSION = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_EXPRESSION"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_NAME"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_LINE_TYPE"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_MISSING_SCOPE = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_MISSING_SCOPE"
    );
    // The RW and READ_WRITE codes are two separate keys, MDX_PARSE_AUTHORIZATION_MISSING_RW and
    // MDX_PARSE_AUTHORIZATION_MISSING_READ_WRITE, so they need two bundle entries.
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_MISSING_RW = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_MISSING_RW"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_MISSING_READ_WRITE = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_MISSING_READ_WRITE"
    );
    public static final CdMdxErrorCode PARSE_AUTHORIZATION_UNEXPECTED_MINUS = new CdMdxErrorCode(
            PREFIX + "PARSE_AUTHORIZATION_UNEXPECTED_MINUS"
    );
    // The perspective codes put PERSPECTIVE either after UNEXPECTED or directly after PARSE_, as
    // in MDX_PARSE_PERSPECTIVE_INVALID_TYPE. Searching for a common stem therefore misses some of
    // them, and each must be found by its full name.
    public static final CdMdxErrorCode PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_PERSPECTIVE_EXPRESSION"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_PERSPECTIVE_DEFAULT_MEMBER = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_PERSPECTIVE_DEFAULT_MEMBER"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_PERSPECTIVE_RENAME_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_PERSPECTIVE_RENAME_NAME"
    );
    public static final CdMdxErrorCode PARSE_UNEXPECTED_PERSPECTIVE_OPERATOR = new CdMdxErrorCode(
            PREFIX + "PARSE_UNEXPECTED_PERSPECTIVE_OPERATOR"
    );
    public static final CdMdxErrorCode PARSE_PERSPECTIVE_INVALID_TYPE = new CdMdxErrorCode(
            PREFIX + "PARSE_PERSPECTIVE_INVALID_TYPE"
    );
    // The three script-file codes share the stem MDX_PARSE_SCRIPT_FILE_ and differ only in their
    // last part: NOT_FOUND, ENCODING_ERROR and IO_ERROR.
    public static final CdMdxErrorCode PARSE_SCRIPT_FILE_NOT_FOUND = new CdMdxErrorCode(
            PREFIX + "PARSE_SCRIPT_FILE_NOT_FOUND"
    );
    public static final CdMdxErrorCode PARSE_SCRIPT_FILE_ENCODING_ERROR = new CdMdxErrorCode(
            PREFIX + "PARSE_SCRIPT_FILE_ENCODING_ERROR"
    );
    public static final CdMdxErrorCode PARSE_SCRIPT_FILE_IO_ERROR = new CdMdxErrorCode(
            PREFIX + "PARSE_SCRIPT_FILE_IO_ERROR"
    );
    // The CREATE and DROP codes mirror each other with UNEXPECTED_EMPTY and UNEXPECTED_TYPE keys,
    // while CREATE also has a SET_CUBE_DYNAMIC key with no DROP counterpart.
    public static final CdMdxErrorCode PARSE_CREATE_UNEXPECTED_EMPTY = new CdMdxErrorCode(
            PREFIX + "PARSE_CREATE_UNEXPECTED_EMPTY"
    );
    public static final CdMdxErrorCode PARSE_CREATE_UNEXPECTED_TYPE = new CdMdxErrorCode(
            PREFIX + "PARSE_CREATE_UNEXPECTED_TYPE"
    );
    public static final CdMdxErrorCode PARSE_CREATE_SET_CUBE_DYNAMIC = new CdMdxErrorCode(
            PREFIX + "PARSE_CREATE_SET_CUBE_DYNAMIC"
    );
    public static final CdMdxErrorCode PARSE_DROP_UNEXPECTED_EMPTY = new CdMdxErrorCode(
            PREFIX + "PARSE_DROP_UNEXPECTED_EMPTY"
    );
    public static final CdMdxErrorCode PARSE_DROP_UNEXPECTED_TYPE = new CdMdxErrorCode(
            PREFIX + "PARSE_DROP_UNEXPECTED_TYPE"
    );
    public static final CdMdxErrorCode PARSE_MISSING_METHOD_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_METHOD_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_METHOD_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_METHOD_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_METHOD_ARG_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_METHOD_ARG_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_METHOD_ARG = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_METHOD_ARG"
    );
    public static final CdMdxErrorCode PARSE_MISSING_FUNC_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MISSING_FUNC_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_INVALID_FUNC_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_INVALID_FUNC_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_MEASURE_INVALID_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MEASURE_INVALID_NAME"
    );
    public static final CdMdxErrorCode PARSE_MEASURE_INVALID_NAME_KEY = new CdMdxErrorCode(
            PREFIX + "PARSE_MEASURE_INVALID_NAME_KEY"
    );
    public static final CdMdxErrorCode PARSE_MEASURE_MISSING_PROPERTIES = new CdMdxErrorCode(
            PREFIX + "PARSE_MEASURE_MISSING_PROPERTIES"
    );
    public static final CdMdxErrorCode PARSE_MEASURE_MISSING_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MEASURE_MISSING_PROPERTY_NAME"
    );
    public static final CdMdxErrorCode PARSE_MEASURE_INVALID_PROPERTY_NAME = new CdMdxErrorCode(
            PREFIX + "PARSE_MEASURE_INVALID_PROPERTY_NAME"
    );
    // The tidy-paging codes close the list. A new code can be added anywhere in the class body,
    // since each constant is independent and only its key string links it to a message.
    public static final CdMdxErrorCode PARSE_TIDY_PAGING_DUPLICATED = new CdMdxErrorCode(
            PREFIX + "PARSE_TIDY_PAGING_DUPLICATED"
    );
    public static final CdMdxErrorCode PARSE_TIDY_PAGING_NOT_LAST = new CdMdxErrorCode(
            PREFIX + "PARSE_TIDY_PAGING_NOT_LAST"
    );
    public static final CdMdxErrorCode PARSE_TIDY_PAGING_NOT_ENOUGH_AXES = new CdMdxErrorCode(
            PREFIX + "PARSE_TIDY_PAGING_NOT_ENOUGH_AXES"
    );

    // This fixes the serialization version identifier that Java serialization reads from this
    // field. Compatibility of serialized instances then rests on this number rather than on a
    // value computed from the class shape, which adding a constant could change.
    private static final long serialVersionUID = -9191316835214441502L;

    // The constructor is protected, so new codes can come only from this class or a subclass,
    // never from arbitrary callers. The key passes straight to the superclass, and the annotation
    // ties the parameter to the bundle named after this class.
    protected CdMdxErrorCode(@PropertyKey(resourceBundle = "rallemex.common.mdx.error.CdMdxErrorCode") String code) {
        super(code);
    }
}
