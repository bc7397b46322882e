/*
 * Declares a fixed catalogue of error codes for the OLAP layer, each a shared OlapErrorCode
 * instance built once when the class is initialised and identified by a string key in the resource
 * bundle rallemex.dorvefen.exception.OlapErrorCode. Almost every constant goes through the
 * one-argument constructor, which delegates to the two-argument one with localizeParams set to
 * false; only NOT_AUTHORIZED calls the two-argument form directly, with true. Both paths end in
 * the CdErrorCode constructor with the flag and key unchanged, so all message lookup and
 * formatting happen in that superclass. Keys follow the pattern PREFIX plus field name in all but
 * two entries, and the class declares an explicit serialVersionUID for Java serialisation.
 */
package rallemex.dorvefen.exception;

import rallemex.common.exception.CdErrorCode;

import org.jetbrains.annotations.PropertyKey;

import java.io.Serial;

/**
 * Extending CdErrorCode lets these codes be passed wherever the common error-code type is
 * expected. The class is not final and its constructors are protected, so subclasses and code in
 * this package can still create further codes. Any new code needs a key that exists in the bundle
 * named on the constructors.
 */
public class OlapErrorCode extends CdErrorCode {
  /**
   * Holds the text that begins every key literal in this class, but the literals spell it out
   * instead of concatenating it, so changing this value renames no key. Worked example: for
   * FUNCTION_ARGUMENT_NULL the key is "OLAP_" (5 characters) followed by the field name, giving
   * "OLAP_FUNCTION_ARGUMENT_NULL".
   */
  public static final String PREFIX = "OLAP_";

  /**
   * This is the only constant built with localizeParams set to true; every other code takes the
   * one-argument path and so passes false. The flag reaches CdErrorCode unchanged, so how this
   * code's message parameters are treated is decided there, not here.
   */
  public static final OlapErrorCode NOT_AUTHORIZED = new OlapErrorCode(true, "OLAP_NOT_AUTHORIZED");
  /**
   * Static final fields are assigned in textual order during class initialisation, which the JVM
   * runs once and under its own lock. Any thread that reads one of these constants therefore sees
   * a fully built instance, and the final modifier keeps each reference fixed from then on.
   */
  public static final OlapErrorCode MDX_STATEMENT_TYPE_MISMATCH = new OlapErrorCode("OLAP_MDX_STATEMENT_TYPE_MISMATCH");
  public static final OlapErrorCode MDX_SCRIPT_TYPE_MISMATCH = new OlapErrorCode("OLAP_MDX_SCRIPT_TYPE_MISMATCH");
  public static final OlapErrorCode MDX_SCRIPT_WITH_SELECT = new OlapErrorCode("OLAP_MDX_SCRIPT_WITH_SELECT");
  /**
   * Each constant from here on pairs a field with one key literal. Only the literal is handed to
   * CdErrorCode, so the field name plays no part at run time. Renaming a field leaves the bundle
   * lookup unchanged, while editing a literal needs the matching change in the bundle.
   */
  public static final OlapErrorCode EVAL_CANCELLED = new OlapErrorCode("OLAP_EVAL_CANCELLED");
  public static final OlapErrorCode SELECT_EVAL_UNEXPECTED_ERROR = new OlapErrorCode("OLAP_SELECT_EVAL_UNEXPECTED_ERROR");
  public static final OlapErrorCode SELECT_EVAL_AXES_ERROR = new OlapErrorCode("OLAP_SELECT_EVAL_AXES_ERROR");
  /**
   * Like the surrounding entries, the key is PREFIX plus the field name: "OLAP_" +
   * "SELECT_MAX_CELL_COUNT" gives "OLAP_SELECT_MAX_CELL_COUNT". Keep that pattern when adding
   * codes so a key can be found from its field name.
   */
  public static final OlapErrorCode SELECT_MAX_CELL_COUNT = new OlapErrorCode("OLAP_SELECT_MAX_CELL_COUNT");
  public static final OlapErrorCode UNARY_OPERATOR_SYNTAX_ERROR = new OlapErrorCode("OLAP_UNARY_OPERATOR_SYNTAX_ERROR");
  public static final OlapErrorCode BINARY_OPERATOR_SYNTAX_ERROR = new OlapErrorCode("OLAP_BINARY_OPERATOR_SYNTAX_ERROR");
  public static final OlapErrorCode RANGE_OPERATOR_MEMBER_LEVEL_MISMATCH = new OlapErrorCode("OLAP_RANGE_OPERATOR_MEMBER_LEVEL_MISMATCH");
  public static final OlapErrorCode FUNCTION_ARGUMENT_TYPE_MISMATCH = new OlapErrorCode("OLAP_FUNCTION_ARGUMENT_TYPE_MISMATCH");
  public static final OlapErrorCode FUNCTION_ARGUMENT_ERROR = new OlapErrorCode("OLAP_FUNCTION_ARGUMENT_ERROR");
  public static final OlapErrorCode FUNCTION_ARGUMENT_MISSING = new OlapErrorCode("OLAP_FUNCTION_ARGUMENT_MISSING");
  public static final OlapErrorCode FUNCTION_ARGUMENT_NULL = new OlapErrorCode("OLAP_FUNCTION_ARGUMENT_NULL");
  /**
   * This code and the _X variant on the next line are two separate keys, each needing its own
   * bundle entry. Choosing one over the other picks a different bundle text, since nothing here
   * links the pair.
   */
  public static final OlapErrorCode FUNCTION_UNEXPECTED_ARGUMENT_COUNT = new OlapErrorCode("OLAP_FUNCTION_UNEXPECTED_ARGUMENT_COUNT");
  public static final OlapErrorCode FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X = new OlapErrorCode("OLAP_FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X");
  public static final OlapErrorCode FUNCTION_EXPECT_MEMBERS_AT_SAME_LEVEL = new OlapErrorCode("OLAP_FUNCTION_EXPECT_MEMBERS_AT_SAME_LEVEL");
  public static final OlapErrorCode FUNCTION_DIMENSION_WITH_NO_HIERARCHY = new OlapErrorCode("OLAP_FUNCTION_DIMENSION_WITH_NO_HIERARCHY");
  public static final OlapErrorCode FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY = new OlapErrorCode("OLAP_FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY");
  public static final OlapErrorCode TO_SET_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY = new OlapErrorCode("OLAP_TO_SET_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY");
  public static final OlapErrorCode CONST_FUNCTION_AS_NAMED_SET_USAGE = new OlapErrorCode("OLAP_CONST_FUNCTION_AS_NAMED_SET_USAGE");
  public static final OlapErrorCode USER_JAVA_FUNCTION_EVALUATION_GENERAL = new OlapErrorCode("OLAP_USER_JAVA_FUNCTION_EVALUATION_GENERAL");
  /**
   * The CUBE_ codes differ only in their suffix. Each suffix yields a distinct key,
   * "OLAP_CUBE_UNKNOWN", "OLAP_CUBE_UNKNOWN_SET" and so on, so a caller must pick the exact
   * constant whose bundle text it wants shown.
   */
  public static final OlapErrorCode CUBE_UNKNOWN = new OlapErrorCode("OLAP_CUBE_UNKNOWN");
  public static final OlapErrorCode CUBE_UNKNOWN_SET = new OlapErrorCode("OLAP_CUBE_UNKNOWN_SET");
  public static final OlapErrorCode CUBE_UNKNOWN_FUNCTION = new OlapErrorCode("OLAP_CUBE_UNKNOWN_FUNCTION");
  public static final OlapErrorCode CUBE_DYNAMIC_SET_MISMATCH = new OlapErrorCode("OLAP_CUBE_DYNAMIC_SET_MISMATCH");
  /**
   * No two constants in this class share a key string, because the keys track the field names and
   * neither of the two keys that differ from their names matches another. Keeping keys unique
   * means each bundle entry belongs to one code.
   */
  public static final OlapErrorCode DUPLICATED_ACTION = new OlapErrorCode("OLAP_DUPLICATED_ACTION");
  public static final OlapErrorCode DRILLTHROUGH_ACTION_TARGET_NAME_ERROR = new OlapErrorCode("OLAP_DRILLTHROUGH_ACTION_TARGET_NAME_ERROR");
  public static final OlapErrorCode DRILLTHROUGH_ACTION_TARGET_NAME_MISSING_CUBE = new OlapErrorCode("OLAP_DRILLTHROUGH_ACTION_TARGET_NAME_MISSING_CUBE");
  public static final OlapErrorCode DRILLTHROUGH_ACTION_TARGET_NAME_NO_CUBE = new OlapErrorCode("OLAP_DRILLTHROUGH_ACTION_TARGET_NAME_NO_CUBE");
  public static final OlapErrorCode DUPLICATED_NAMED_SET = new OlapErrorCode("OLAP_DUPLICATED_NAMED_SET");
  public static final OlapErrorCode DUPLICATED_FUNCTION = new OlapErrorCode("OLAP_DUPLICATED_FUNCTION");
  public static final OlapErrorCode DUPLICATED_CALC_MEMBER = new OlapErrorCode("OLAP_DUPLICATED_CALC_MEMBER");
  public static final OlapErrorCode DUPLICATED_MEASURE = new OlapErrorCode("OLAP_DUPLICATED_MEASURE");
  public static final OlapErrorCode CALC_MEASURE_UNKNOWN_ASSOCIATED_MEASURE_GROUP = new OlapErrorCode("OLAP_CALC_MEASURE_UNKNOWN_ASSOCIATED_MEASURE_GROUP");
  public static final OlapErrorCode CALC_MEMBER_ASSOCIATED_MEASURE_GROUP = new OlapErrorCode("OLAP_CALC_MEMBER_ASSOCIATED_MEASURE_GROUP");
  public static final OlapErrorCode CALC_MEMBER_DISPLAY_FOLDER = new OlapErrorCode("OLAP_CALC_MEMBER_DISPLAY_FOLDER");
  /**
   * These two codes share the STACK_OVERFLOW suffix but carry different keys, so callers choose
   * between them by constant, not by message text.
   */
  public static final OlapErrorCode CALC_MEMBER_STACK_OVERFLOW = new OlapErrorCode("OLAP_CALC_MEMBER_STACK_OVERFLOW");
  public static final OlapErrorCode FUNCTION_STACK_OVERFLOW = new OlapErrorCode("OLAP_FUNCTION_STACK_OVERFLOW");
  public static final OlapErrorCode SCALAR_ENTITY_TYPE_MISMATCH = new OlapErrorCode("OLAP_SCALAR_ENTITY_TYPE_MISMATCH");
  public static final OlapErrorCode CALC_MEMBER_TYPE_MISMATCH = new OlapErrorCode("OLAP_CALC_MEMBER_TYPE_MISMATCH");
  public static final OlapErrorCode CALC_MEMBER_MISSING_ENTITY = new OlapErrorCode("OLAP_CALC_MEMBER_MISSING_ENTITY");
  public static final OlapErrorCode CALC_MEMBER_ORPHAN = new OlapErrorCode("OLAP_CALC_MEMBER_ORPHAN");
  public static final OlapErrorCode CALC_MEMBER_LAST_LEVEL = new OlapErrorCode("OLAP_CALC_MEMBER_LAST_LEVEL");
  public static final OlapErrorCode CALC_MEMBER_ANCHOR_TYPE = new OlapErrorCode("OLAP_CALC_MEMBER_ANCHOR_TYPE");
  public static final OlapErrorCode CALC_MEMBER_NON_EMPTY_BEHAVIOR_UNKNOWN_MEASURE_GROUP = new OlapErrorCode("OLAP_CALC_MEMBER_NON_EMPTY_BEHAVIOR_UNKNOWN_MEASURE_GROUP");
  public static final OlapErrorCode CELL_FORMATTER_CREATION_ERROR = new OlapErrorCode("OLAP_CELL_FORMATTER_CREATION_ERROR");
  public static final OlapErrorCode SLICER_AGGREGATION_MEASURES = new OlapErrorCode("OLAP_SLICER_AGGREGATION_MEASURES");
  public static final OlapErrorCode SLICER_AGGREGATION_CALC_MEMBERS = new OlapErrorCode("OLAP_SLICER_AGGREGATION_CALC_MEMBERS");
  public static final OlapErrorCode SLICER_SET_COMPLETION_UNSUPPORTED = new OlapErrorCode("OLAP_SLICER_SET_COMPLETION_UNSUPPORTED");
  public static final OlapErrorCode SLICER_SET_CURRENT_MEMBER = new OlapErrorCode("OLAP_SLICER_SET_CURRENT_MEMBER");
  public static final OlapErrorCode SLICER_SET_REDUNDANT_TUPLE = new OlapErrorCode("OLAP_SLICER_SET_REDUNDANT_TUPLE");
  public static final OlapErrorCode SLICER_NULL_EVAL = new OlapErrorCode("OLAP_SLICER_NULL_EVAL");
  public static final OlapErrorCode SLICER_AXIS_MULTIPLE_HIERARCHY = new OlapErrorCode("OLAP_SLICER_AXIS_MULTIPLE_HIERARCHY");
  /**
   * The field name and key match exactly here as well. "OLAP_MDX_ERROR_FUNCTION" is the string the
   * superclass receives, whatever the constant is called in code.
   */
  public static final OlapErrorCode MDX_ERROR_FUNCTION = new OlapErrorCode("OLAP_MDX_ERROR_FUNCTION");
  public static final OlapErrorCode MATRIX_ERROR = new OlapErrorCode("OLAP_MATRIX_ERROR");
  public static final OlapErrorCode VECTOR_ERROR = new OlapErrorCode("OLAP_VECTOR_ERROR");
  public static final OlapErrorCode AXIS_SELECT_SEQUENCE_ERROR = new OlapErrorCode("OLAP_AXIS_SELECT_SEQUENCE_ERROR");
  public static final OlapErrorCode AXES_USAGE_ERROR = new OlapErrorCode("OLAP_AXES_USAGE_ERROR");
  public static final OlapErrorCode AXIS_SELECT_MULTIPLE_HIERARCHY = new OlapErrorCode("OLAP_AXIS_SELECT_MULTIPLE_HIERARCHY");
  public static final OlapErrorCode MDX_SESSION_MISMATCH = new OlapErrorCode("OLAP_MDX_SESSION_MISMATCH");
  public static final OlapErrorCode MDX_DEBUG_SESSION_MISMATCH = new OlapErrorCode("OLAP_MDX_DEBUG_SESSION_MISMATCH");
  public static final OlapErrorCode MDX_AXIS_FUNCTION_MISSING_AXIS = new OlapErrorCode("OLAP_MDX_AXIS_FUNCTION_MISSING_AXIS");
  public static final OlapErrorCode CONSTRAINED_VIOLATED = new OlapErrorCode("OLAP_CONSTRAINED_VIOLATED");
  public static final OlapErrorCode CELL_PROPERTY_UNKNOWN = new OlapErrorCode("OLAP_CELL_PROPERTY_UNKNOWN");
  /**
   * This is one of four _X variants, alongside FUNCTION_UNEXPECTED_ARGUMENT_COUNT_X,
   * MEMBER_PROPERTY_UNKNOWN_X and TIME_MISSING_DEFAULT_HIERARCHY_X. Each is its own key next to
   * the plain form, so the bundle needs two entries per pair.
   */
  public static final OlapErrorCode CELL_PROPERTY_UNKNOWN_X = new OlapErrorCode("OLAP_CELL_PROPERTY_UNKNOWN_X");
  public static final OlapErrorCode CELL_PROPERTY_READ_ONLY = new OlapErrorCode("OLAP_CELL_PROPERTY_READ_ONLY");
  public static final OlapErrorCode TIDY_POST_PROCESSOR_UNKNOWN = new OlapErrorCode("OLAP_TIDY_POST_PROCESSOR_UNKNOWN");
  public static final OlapErrorCode TIDY_POST_PROCESSOR_NO_CELL_ON_ERROR = new OlapErrorCode("OLAP_TIDY_POST_PROCESSOR_NO_CELL_ON_ERROR");
  public static final OlapErrorCode TIDY_POST_PROCESSOR_NO_MAX_ROW_COUNT_REACHED = new OlapErrorCode("OLAP_TIDY_POST_PROCESSOR_NO_MAX_ROW_COUNT_REACHED");
  public static final OlapErrorCode TIDY_POST_PROCESSOR_NO_PAGING = new OlapErrorCode("OLAP_TIDY_POST_PROCESSOR_NO_PAGING");
  public static final OlapErrorCode TIDY_POST_PROCESSOR_UNEXPECTED_ARGS_COUNT = new OlapErrorCode("OLAP_TIDY_POST_PROCESSOR_UNEXPECTED_ARGS_COUNT");
  public static final OlapErrorCode TIDY_POST_PROCESSOR_UNEXPECTED_ARG = new OlapErrorCode("OLAP_TIDY_POST_PROCESSOR_UNEXPECTED_ARG");
  public static final OlapErrorCode TIDY_POST_PROCESSOR_ERROR = new OlapErrorCode("OLAP_TIDY_POST_PROCESSOR_ERROR");
  /**
   * CAT_ keys keep that segment from the field name, so CAT_HIERARCHY_MISSING maps to
   * "OLAP_CAT_HIERARCHY_MISSING". The similar CALC_MEMBER_OVERWRITE_MEMBER further down has a
   * different key from CAT_MEMBER_OVERWRITE_MEMBER, so swapping the two changes which bundle text
   * is shown.
   */
  public static final OlapErrorCode CAT_EVAL_ERROR = new OlapErrorCode("OLAP_CAT_EVAL_ERROR");
  public static final OlapErrorCode CAT_HIERARCHY_DELETE_SCOPE_MISMATCH = new OlapErrorCode("OLAP_CAT_HIERARCHY_DELETE_SCOPE_MISMATCH");
  public static final OlapErrorCode CAT_HIERARCHY_MISSING = new OlapErrorCode("OLAP_CAT_HIERARCHY_MISSING");
  public static final OlapErrorCode CAT_HIERARCHY_DUPLICATED = new OlapErrorCode("OLAP_CAT_HIERARCHY_DUPLICATED");
  public static final OlapErrorCode CAT_HIERARCHY_PROPERTY_UNKNOWN = new OlapErrorCode("OLAP_CAT_HIERARCHY_PROPERTY_UNKNOWN");
  public static final OlapErrorCode CAT_MEMBER_PROPERTY_UNKNOWN = new OlapErrorCode("OLAP_CAT_MEMBER_PROPERTY_UNKNOWN");
  public static final OlapErrorCode CAT_MEMBER_TUPLES_INVALID = new OlapErrorCode("OLAP_CAT_MEMBER_TUPLES_INVALID");
  public static final OlapErrorCode CAT_MEMBER_WITH_CALC_MEMBER = new OlapErrorCode("OLAP_CAT_MEMBER_WITH_CALC_MEMBER");
  public static final OlapErrorCode CAT_MEMBER_ANCHOR_MISSING = new OlapErrorCode("OLAP_CAT_MEMBER_ANCHOR_MISSING");
  public static final OlapErrorCode CAT_MEMBER_ANCHOR_INVALID_CALC_MEMBER = new OlapErrorCode("OLAP_CAT_MEMBER_ANCHOR_INVALID_CALC_MEMBER");
  public static final OlapErrorCode CAT_MEMBER_ANCHOR_INVALID_HIERARCHY = new OlapErrorCode("OLAP_CAT_MEMBER_ANCHOR_INVALID_HIERARCHY");
  public static final OlapErrorCode CAT_MEMBER_ANCHOR_INVALID_TYPE = new OlapErrorCode("OLAP_CAT_MEMBER_ANCHOR_INVALID_TYPE");
  public static final OlapErrorCode CAT_MEMBER_OVERWRITE_MEMBER = new OlapErrorCode("OLAP_CAT_MEMBER_OVERWRITE_MEMBER");
  public static final OlapErrorCode CAT_MEMBER_DROP_INVALID_TYPE = new OlapErrorCode("OLAP_CAT_MEMBER_DROP_INVALID_TYPE");
  public static final OlapErrorCode CAT_HIERARCHY_DIMENSION_MISMATCH = new OlapErrorCode("OLAP_CAT_HIERARCHY_DIMENSION_MISMATCH");
  public static final OlapErrorCode CAT_HIERARCHY_DIMENSION_UNKNOWN = new OlapErrorCode("OLAP_CAT_HIERARCHY_DIMENSION_UNKNOWN");
  public static final OlapErrorCode CAT_HIERARCHY_NAME_INVALID = new OlapErrorCode("OLAP_CAT_HIERARCHY_NAME_INVALID");
  public static final OlapErrorCode CAT_HIERARCHY_MISMATCH = new OlapErrorCode("OLAP_CAT_HIERARCHY_MISMATCH");
  public static final OlapErrorCode CAT_CALC_WITH_CHILDREN = new OlapErrorCode("OLAP_CAT_CALC_WITH_CHILDREN");
  public static final OlapErrorCode CAT_CALC_SESSION = new OlapErrorCode("OLAP_CAT_CALC_SESSION");
  public static final OlapErrorCode CAT_CREATE_CHILD_IN_ADD_CHILDREN = new OlapErrorCode("OLAP_CAT_CREATE_CHILD_IN_ADD_CHILDREN");
  /**
   * MEMBER_PROPERTY_UNKNOWN and its _X variant follow the same two-key rule as the CELL_PROPERTY
   * pair above. PROPERTY_NOT_FOUND and PROPERTY_TYPE_MISMATCH are further, separate keys with no
   * link to either pair.
   */
  public static final OlapErrorCode MEMBER_PROPERTY_UNKNOWN = new OlapErrorCode("OLAP_MEMBER_PROPERTY_UNKNOWN");
  public static final OlapErrorCode MEMBER_PROPERTY_UNKNOWN_X = new OlapErrorCode("OLAP_MEMBER_PROPERTY_UNKNOWN_X");
  public static final OlapErrorCode MEMBER_PROPERTY_CONTEXT_SENSITIVE = new OlapErrorCode("OLAP_MEMBER_PROPERTY_CONTEXT_SENSITIVE");
  public static final OlapErrorCode MEMBER_PROPERTY_NOT_CONTEXT_SENSITIVE = new OlapErrorCode("OLAP_MEMBER_PROPERTY_NOT_CONTEXT_SENSITIVE");
  public static final OlapErrorCode MEMBER_PROPERTY_UNKNOWN_CONTEXT = new OlapErrorCode("OLAP_MEMBER_PROPERTY_UNKNOWN_CONTEXT");
  public static final OlapErrorCode MEMBER_PROPERTY_CONTEXT_TYPE_MISMATCH = new OlapErrorCode("OLAP_MEMBER_PROPERTY_CONTEXT_TYPE_MISMATCH");
  public static final OlapErrorCode PROPERTY_NOT_FOUND = new OlapErrorCode("OLAP_PROPERTY_NOT_FOUND");
  public static final OlapErrorCode FUNCTION_AS_PARAMETER_DUPLICATED = new OlapErrorCode("OLAP_FUNCTION_AS_PARAMETER_DUPLICATED");
  public static final OlapErrorCode UNKNOWN_MEASURE = new OlapErrorCode("OLAP_UNKNOWN_MEASURE");
  public static final OlapErrorCode UNKNOWN_DIMENSION_HIERARCHY = new OlapErrorCode("OLAP_UNKNOWN_DIMENSION_HIERARCHY");
  public static final OlapErrorCode UNKNOWN_ENTITY = new OlapErrorCode("OLAP_UNKNOWN_ENTITY");
  public static final OlapErrorCode DYNAMIC_CATEGORY_USAGE = new OlapErrorCode("OLAP_DYNAMIC_CATEGORY_USAGE");
  public static final OlapErrorCode CATEGORY_CYCLE = new OlapErrorCode("OLAP_CATEGORY_CYCLE");
  public static final OlapErrorCode AGGREGATE_MULTI_TYPE = new OlapErrorCode("OLAP_AGGREGATE_MULTI_TYPE");
  public static final OlapErrorCode TO_STR_MAX_SIZE = new OlapErrorCode("OLAP_TO_STR_MAX_SIZE");
  public static final OlapErrorCode MDX_FUNCTION_USAGE = new OlapErrorCode("OLAP_MDX_FUNCTION_USAGE");
  public static final OlapErrorCode MDX_FUNCTION_UNRESOLVED = new OlapErrorCode("OLAP_MDX_FUNCTION_UNRESOLVED");
  public static final OlapErrorCode EXTRACT_MISSING_HIERARCHY = new OlapErrorCode("OLAP_EXTRACT_MISSING_HIERARCHY");
  public static final OlapErrorCode INVALID_TUPLE_DIMENSIONALITY = new OlapErrorCode("OLAP_INVALID_TUPLE_DIMENSIONALITY");
  /**
   * DUPLICATED_SOLVE_ORDER and INVALID_SOLVE_ORDER, declared further down, are distinct keys.
   * Which one is raised is chosen by the caller, not derived from any shared value here.
   */
  public static final OlapErrorCode DUPLICATED_SOLVE_ORDER = new OlapErrorCode("OLAP_DUPLICATED_SOLVE_ORDER");
  public static final OlapErrorCode CALC_MEMBER_OVERWRITE_MEMBER = new OlapErrorCode("OLAP_CALC_MEMBER_OVERWRITE_MEMBER");
  public static final OlapErrorCode MDX_EXPRESSION_EXPECTED = new OlapErrorCode("OLAP_MDX_EXPRESSION_EXPECTED");
  public static final OlapErrorCode MDX_IDENTIFIER_ERROR = new OlapErrorCode("OLAP_MDX_IDENTIFIER_ERROR");
  public static final OlapErrorCode CROSSJOIN_TYPE_MISMATCH = new OlapErrorCode("OLAP_CROSSJOIN_TYPE_MISMATCH");
  public static final OlapErrorCode INVALID_DISTANCE_VALUE = new OlapErrorCode("OLAP_INVALID_DISTANCE_VALUE");
  public static final OlapErrorCode DIFFERENT_HIERARCHIES = new OlapErrorCode("OLAP_DIFFERENT_HIERARCHIES");
  public static final OlapErrorCode OUT_OF_RANGE = new OlapErrorCode("OLAP_OUT_OF_RANGE");
  public static final OlapErrorCode DRILLDOWN_INVALID_HIERARCHY = new OlapErrorCode("OLAP_DRILLDOWN_INVALID_HIERARCHY");
  public static final OlapErrorCode LEVEL_DATETIME_KEYTYPE_EXPECTED = new OlapErrorCode("OLAP_LEVEL_DATETIME_KEYTYPE_EXPECTED");
  public static final OlapErrorCode LEVEL_TYPE_TIME_EXPECTED = new OlapErrorCode("OLAP_LEVEL_TYPE_TIME_EXPECTED");
  public static final OlapErrorCode LEVEL_DATETIME_EXPECTED_LEVEL_TYPE = new OlapErrorCode("OLAP_LEVEL_DATETIME_EXPECTED_LEVEL_TYPE");
  public static final OlapErrorCode TIME_MISSING_DEFAULT_HIERARCHY = new OlapErrorCode("OLAP_TIME_MISSING_DEFAULT_HIERARCHY");
  /**
   * This is the _X counterpart of the plain TIME_MISSING_DEFAULT_HIERARCHY above; both are built
   * with localizeParams false via the one-argument constructor.
   */
  public static final OlapErrorCode TIME_MISSING_DEFAULT_HIERARCHY_X = new OlapErrorCode("OLAP_TIME_MISSING_DEFAULT_HIERARCHY_X");
  public static final OlapErrorCode TIME_MISSING_DEFAULT_MEMBER = new OlapErrorCode("OLAP_TIME_MISSING_DEFAULT_MEMBER");
  public static final OlapErrorCode TIME_MISSING_CURRENT_MEMBER = new OlapErrorCode("OLAP_TIME_MISSING_CURRENT_MEMBER");
  public static final OlapErrorCode TIME_MISSING_LEVEL = new OlapErrorCode("OLAP_TIME_MISSING_LEVEL");
  public static final OlapErrorCode UNEXPECTED_SET_COUNT = new OlapErrorCode("OLAP_UNEXPECTED_SET_COUNT");
  public static final OlapErrorCode AGGREGATION_NOT_SUPPORTED_FOR_TYPE = new OlapErrorCode("OLAP_AGGREGATION_NOT_SUPPORTED_FOR_TYPE");
  public static final OlapErrorCode NO_AGGREGATION_FOR_COLUMN_TYPE = new OlapErrorCode("OLAP_NO_AGGREGATION_FOR_COLUMN_TYPE");
  /**
   * The INVALID_ group keeps field name and key aligned, apart from INVALID_REQUEST_CACHED below.
   * A search of the bundle by field name works for every entry here except that one.
   */
  public static final OlapErrorCode INVALID_SOLVE_ORDER = new OlapErrorCode("OLAP_INVALID_SOLVE_ORDER");
  public static final OlapErrorCode INVALID_CAPTION = new OlapErrorCode("OLAP_INVALID_CAPTION");
  public static final OlapErrorCode INVALID_DISPLAY_FOLDER = new OlapErrorCode("OLAP_INVALID_DISPLAY_FOLDER");
  public static final OlapErrorCode INVALID_ASSOCIATED_MEASURE_GROUP = new OlapErrorCode("OLAP_INVALID_ASSOCIATED_MEASURE_GROUP");
  public static final OlapErrorCode INVALID_NON_EMPTY_BEHAVIOR = new OlapErrorCode("OLAP_INVALID_NON_EMPTY_BEHAVIOR");
  public static final OlapErrorCode INVALID_VISIBLE = new OlapErrorCode("OLAP_INVALID_VISIBLE");
  public static final OlapErrorCode INVALID_EMPTY_IS_ZERO = new OlapErrorCode("OLAP_INVALID_EMPTY_IS_ZERO");
  /**
   * The literal "OLAP_INVALID_CACHED" omits the REQUEST segment of the field name, so a bundle
   * lookup by field name will not find this entry. The literal must stay as written unless the
   * bundle key is changed together with it.
   */
  public static final OlapErrorCode INVALID_REQUEST_CACHED = new OlapErrorCode("OLAP_INVALID_CACHED");
  public static final OlapErrorCode INVALID_SCOPE_ISOLATION = new OlapErrorCode("OLAP_INVALID_SCOPE_ISOLATION");
  public static final OlapErrorCode INVALID_AGGREGATION_TYPE = new OlapErrorCode("OLAP_INVALID_AGGREGATION_TYPE");
  public static final OlapErrorCode INVALID_ADD_CHILDREN = new OlapErrorCode("OLAP_INVALID_ADD_CHILDREN");
  public static final OlapErrorCode INVALID_DEFAULT_MEMBER_NAME = new OlapErrorCode("OLAP_INVALID_DEFAULT_MEMBER_NAME");
  public static final OlapErrorCode INVALID_DEFAULT_MEMBER_NAME_ALL = new OlapErrorCode("OLAP_INVALID_DEFAULT_MEMBER_NAME_ALL");
  public static final OlapErrorCode INVALID_LEVEL_NAME_PATTERN = new OlapErrorCode("OLAP_INVALID_LEVEL_NAME_PATTERN");
  public static final OlapErrorCode PROPERTY_TYPE_MISMATCH = new OlapErrorCode("OLAP_PROPERTY_TYPE_MISMATCH");
  public static final OlapErrorCode TYPE_MISMATCH = new OlapErrorCode("OLAP_TYPE_MISMATCH");
  public static final OlapErrorCode DESCENDANTS_INVALID_LEVEL = new OlapErrorCode("OLAP_DESCENDANTS_INVALID_LEVEL");
  public static final OlapErrorCode NAMED_SET_NOT_IN_SCOPE = new OlapErrorCode("OLAP_NAMED_SET_NOT_IN_SCOPE");
  public static final OlapErrorCode CURRENT_ITERATED_TUPLE_USAGE = new OlapErrorCode("OLAP_CURRENT_ITERATED_TUPLE_USAGE");
  /**
   * Every UPDATE_CUBE_ key here is PREFIX plus the field name, such as
   * "OLAP_UPDATE_CUBE_INVALID_TUPLE".
   */
  public static final OlapErrorCode UPDATE_CUBE_MANDATORY_MEASURE = new OlapErrorCode("OLAP_UPDATE_CUBE_MANDATORY_MEASURE");
  public static final OlapErrorCode UPDATE_CUBE_MEASURE_AGGREGATION_NOT_SUPPORTED = new OlapErrorCode("OLAP_UPDATE_CUBE_MEASURE_AGGREGATION_NOT_SUPPORTED");
  public static final OlapErrorCode UPDATE_CUBE_CALC_MEMBERS_NOT_SUPPORTED = new OlapErrorCode("OLAP_UPDATE_CUBE_CALC_MEMBERS_NOT_SUPPORTED");
  public static final OlapErrorCode UPDATE_CUBE_INVALID_TUPLE = new OlapErrorCode("OLAP_UPDATE_CUBE_INVALID_TUPLE");
  public static final OlapErrorCode MISSING_ROLLUP_HIERARCHY = new OlapErrorCode("OLAP_MISSING_ROLLUP_HIERARCHY");
  public static final OlapErrorCode AGGREGATE_TYPE_NOT_SUPPORTED = new OlapErrorCode("OLAP_AGGREGATE_TYPE_NOT_SUPPORTED");
  public static final OlapErrorCode SLICER_AGGREGATE_TYPE_NOT_SUPPORTED = new OlapErrorCode("OLAP_SLICER_AGGREGATE_TYPE_NOT_SUPPORTED");
  public static final OlapErrorCode SCHEMA_MISSING = new OlapErrorCode("OLAP_SCHEMA_MISSING");
  public static final OlapErrorCode FACTLESS_CUBE_EVAL_TUPLE = new OlapErrorCode("OLAP_FACTLESS_CUBE_EVAL_TUPLE");
  public static final OlapErrorCode PIVOT_TABLE_AXIS_COUNT_ERROR = new OlapErrorCode("OLAP_PIVOT_TABLE_AXIS_COUNT_ERROR");
  public static final OlapErrorCode GVI_RESULT_SET_SERIALIZATION_ERROR = new OlapErrorCode("OLAP_GVI_RESULT_SET_SERIALIZATION_ERROR");
  /**
   * DRILLTHROUGH_ codes follow the field-name pattern except the argument-count entry three lines
   * down, whose key reorders its words.
   */
  public static final OlapErrorCode DRILLTHROUGH_NOT_AUTHORIZED = new OlapErrorCode("OLAP_DRILLTHROUGH_NOT_AUTHORIZED");
  public static final OlapErrorCode DRILLTHROUGH_INVALID_MAXROWS = new OlapErrorCode("OLAP_DRILLTHROUGH_INVALID_MAXROWS");
  public static final OlapErrorCode DRILLTHROUGH_UNKNOWN_RETURN_FUNCTION = new OlapErrorCode("OLAP_DRILLTHROUGH_UNKNOWN_RETURN_FUNCTION");
  /**
   * Here the literal places FUNCTION directly after DRILLTHROUGH, giving
   * "OLAP_DRILLTHROUGH_FUNCTION_UNEXPECTED_ARGUMENT_COUNT" instead of the field-name order. Bundle
   * lookups must use the literal, and it differs from FUNCTION_UNEXPECTED_ARGUMENT_COUNT's key, so
   * the two codes show different texts.
   */
  public static final OlapErrorCode DRILLTHROUGH_UNEXPECTED_FUNCTION_ARGUMENT_COUNT = new OlapErrorCode("OLAP_DRILLTHROUGH_FUNCTION_UNEXPECTED_ARGUMENT_COUNT");
  public static final OlapErrorCode DRILLTHROUGH_FUNCTION_DIM_ARGUMENT_TYPE_MISMATCH = new OlapErrorCode("OLAP_DRILLTHROUGH_FUNCTION_DIM_ARGUMENT_TYPE_MISMATCH");
  public static final OlapErrorCode DRILLTHROUGH_KEY_PART_TYPE_MISMATCH = new OlapErrorCode("OLAP_DRILLTHROUGH_KEY_PART_TYPE_MISMATCH");
  public static final OlapErrorCode DRILLTHROUGH_KEY_PART_INVALID_VALUE = new OlapErrorCode("OLAP_DRILLTHROUGH_KEY_PART_INVALID_VALUE");
  public static final OlapErrorCode DRILLTHROUGH_KEY_INCONSISTENCY = new OlapErrorCode("OLAP_DRILLTHROUGH_KEY_INCONSISTENCY");
  public static final OlapErrorCode DRILLTHROUGH_DIM_ATTRIBUTE_TYPE_MISMATCH = new OlapErrorCode("OLAP_DRILLTHROUGH_DIM_ATTRIBUTE_TYPE_MISMATCH");
  public static final OlapErrorCode DRILLTHROUGH_MULTI_CELL_WITH_MEASURES = new OlapErrorCode("OLAP_DRILLTHROUGH_MULTI_CELL_WITH_MEASURES");
  public static final OlapErrorCode DRILLTHROUGH_MULTI_CELL_WITH_MEASURE = new OlapErrorCode("OLAP_DRILLTHROUGH_MULTI_CELL_WITH_MEASURE");
  public static final OlapErrorCode DRILLTHROUGH_SINGLE_CELL_WITH_CALC_MEMBER = new OlapErrorCode("OLAP_DRILLTHROUGH_SINGLE_CELL_WITH_CALC_MEMBER");
  public static final OlapErrorCode DRILLTHROUGH_SINGLE_CELL_WITH_CELL = new OlapErrorCode("OLAP_DRILLTHROUGH_SINGLE_CELL_WITH_CELL");
  public static final OlapErrorCode DRILLTHROUGH_DIM_NOT_LINKED_TO_MEASURE = new OlapErrorCode("OLAP_DRILLTHROUGH_DIM_NOT_LINKED_TO_MEASURE");
  public static final OlapErrorCode DRILLTHROUGH_MEASURE_NOT_LINKED_TO_MEASURE = new OlapErrorCode("OLAP_DRILLTHROUGH_MEASURE_NOT_LINKED_TO_MEASURE");
  public static final OlapErrorCode PERSPECTIVE_EVAL_UNEXPECTED_RESULT = new OlapErrorCode("OLAP_PERSPECTIVE_EVAL_UNEXPECTED_RESULT");
  /**
   * WRITE_BACK_DEPRECATED and the final DEPRECATED constant are two different keys, so replacing
   * one with the other changes the message shown to the user.
   */
  public static final OlapErrorCode WRITE_BACK_DEPRECATED = new OlapErrorCode("OLAP_WRITE_BACK_DEPRECATED");
  public static final OlapErrorCode WRITE_BACK_NOT_AVAILABLE = new OlapErrorCode("OLAP_WRITE_BACK_NOT_AVAILABLE");
  public static final OlapErrorCode WRITE_BACK_CUBE_READ_ONLY = new OlapErrorCode("OLAP_WRITE_BACK_CUBE_READ_ONLY");
  public static final OlapErrorCode WRITE_BACK_COMMIT_TYPE_ERROR = new OlapErrorCode("OLAP_WRITE_BACK_COMMIT_TYPE_ERROR");
  /**
   * SCHEMA_READ_ONLY, CUBE_READ_ONLY and WRITE_BACK_CUBE_READ_ONLY above each map to their own
   * key, even though their names overlap.
   */
  public static final OlapErrorCode SCHEMA_READ_ONLY = new OlapErrorCode("OLAP_SCHEMA_READ_ONLY");
  public static final OlapErrorCode CUBE_READ_ONLY = new OlapErrorCode("OLAP_CUBE_READ_ONLY");
  public static final OlapErrorCode SET_FORMULA_INFINITE_LOOP = new OlapErrorCode("OLAP_SET_FORMULA_INFINITE_LOOP");
  public static final OlapErrorCode CALC_MEASURE_MISSING_CUBE = new OlapErrorCode("OLAP_CALC_MEASURE_MISSING_CUBE");
  public static final OlapErrorCode CALC_MEASURE_MISSING_NAME = new OlapErrorCode("OLAP_CALC_MEASURE_MISSING_NAME");
  public static final OlapErrorCode CURRENT_CELL_VALUE_CONTEXT_ERROR = new OlapErrorCode("OLAP_CURRENT_CELL_VALUE_CONTEXT_ERROR");
  public static final OlapErrorCode RGB_INVALID_VALUE = new OlapErrorCode("OLAP_RGB_INVALID_VALUE");
  /**
   * The JAVA_, METHOD_ and NATIVE_ codes all use the one-argument constructor, so each passes
   * localizeParams false to CdErrorCode.
   */
  public static final OlapErrorCode JAVA_MODULE_NOT_ACTIVE = new OlapErrorCode("OLAP_JAVA_MODULE_NOT_ACTIVE");
  public static final OlapErrorCode JAVA_CLASS_UNKNOWN = new OlapErrorCode("OLAP_JAVA_CLASS_UNKNOWN");
  public static final OlapErrorCode METHOD_MODULE_NAME_INVALID = new OlapErrorCode("OLAP_METHOD_MODULE_NAME_INVALID");
  public static final OlapErrorCode METHOD_NAME_INVALID = new OlapErrorCode("OLAP_METHOD_NAME_INVALID");
  public static final OlapErrorCode METHOD_CLASS_UNKNOWN = new OlapErrorCode("OLAP_METHOD_CLASS_UNKNOWN");
  public static final OlapErrorCode METHOD_CLASS_AMBIGUOUS = new OlapErrorCode("OLAP_METHOD_CLASS_AMBIGUOUS");
  public static final OlapErrorCode METHOD_FIELD_UNKNOWN = new OlapErrorCode("OLAP_METHOD_FIELD_UNKNOWN");
  public static final OlapErrorCode METHOD_UNKNOWN = new OlapErrorCode("OLAP_METHOD_UNKNOWN");
  public static final OlapErrorCode METHOD_EXEC_ERROR = new OlapErrorCode("OLAP_METHOD_EXEC_ERROR");
  public static final OlapErrorCode METHOD_EXEC_PARAM_ERROR = new OlapErrorCode("OLAP_METHOD_EXEC_PARAM_ERROR");
  public static final OlapErrorCode NATIVE_METHOD_EXEC_ERROR = new OlapErrorCode("OLAP_NATIVE_METHOD_EXEC_ERROR");
  public static final OlapErrorCode METHOD_PARAM_TYPE_ERROR = new OlapErrorCode("OLAP_METHOD_PARAM_TYPE_ERROR");
  public static final OlapErrorCode METHOD_RESULT_TYPE_ERROR = new OlapErrorCode("OLAP_METHOD_RESULT_TYPE_ERROR");
  public static final OlapErrorCode HIERARCHY_MISSING_DEFAULT_MEMBER = new OlapErrorCode("OLAP_HIERARCHY_MISSING_DEFAULT_MEMBER");
  public static final OlapErrorCode LANGUAGE_TYPE_MISMATCH = new OlapErrorCode("OLAP_LANGUAGE_TYPE_MISMATCH");
  public static final OlapErrorCode LANGUAGE_IDENTIFIER_UNSUPPORTED = new OlapErrorCode("OLAP_LANGUAGE_IDENTIFIER_UNSUPPORTED");
  public static final OlapErrorCode COMMAND_UNKNOWN = new OlapErrorCode("OLAP_COMMAND_UNKNOWN");
  public static final OlapErrorCode COMMAND_PARAM_ERROR = new OlapErrorCode("OLAP_COMMAND_PARAM_ERROR");
  /**
   * The PERSPECTIVE_ rename codes come in sets for dimension, hierarchy, level and member; each
   * combination is a separate key. The member entries split MULTIPLE and EXISTING into _LEVEL and
   * _PARENT forms, giving four member-specific keys besides PERSPECTIVE_DUPLICATED_MEMBER_RENAME.
   */
  public static final OlapErrorCode PERSPECTIVE_DUPLICATED_DIMENSION_RENAME = new OlapErrorCode("OLAP_PERSPECTIVE_DUPLICATED_DIMENSION_RENAME");
  public static final OlapErrorCode PERSPECTIVE_MULTIPLE_DIMENSION_RENAME = new OlapErrorCode("OLAP_PERSPECTIVE_MULTIPLE_DIMENSION_RENAME");
  public static final OlapErrorCode PERSPECTIVE_EXISTING_DIMENSION_RENAME = new OlapErrorCode("OLAP_PERSPECTIVE_EXISTING_DIMENSION_RENAME");
  public static final OlapErrorCode PERSPECTIVE_DUPLICATED_HIERARCHY_RENAME = new OlapErrorCode("OLAP_PERSPECTIVE_DUPLICATED_HIERARCHY_RENAME");
  public static final OlapErrorCode PERSPECTIVE_MULTIPLE_HIERARCHY_RENAME = new OlapErrorCode("OLAP_PERSPECTIVE_MULTIPLE_HIERARCHY_RENAME");
  public static final OlapErrorCode PERSPECTIVE_EXISTING_HIERARCHY_RENAME = new OlapErrorCode("OLAP_PERSPECTIVE_EXISTING_HIERARCHY_RENAME");
  public static final OlapErrorCode PERSPECTIVE_DUPLICATED_LEVEL_RENAME = new OlapErrorCode("OLAP_PERSPECTIVE_DUPLICATED_LEVEL_RENAME");
  public static final OlapErrorCode PERSPECTIVE_MULTIPLE_LEVEL_RENAME = new OlapErrorCode("OLAP_PERSPECTIVE_MULTIPLE_LEVEL_RENAME");
  public static final OlapErrorCode PERSPECTIVE_EXISTING_LEVEL_RENAME = new OlapErrorCode("OLAP_PERSPECTIVE_EXISTING_LEVEL_RENAME");
  public static final OlapErrorCode PERSPECTIVE_DUPLICATED_MEMBER_RENAME = new OlapErrorCode("OLAP_PERSPECTIVE_DUPLICATED_MEMBER_RENAME");
  public static final OlapErrorCode PERSPECTIVE_MULTIPLE_MEMBER_RENAME_LEVEL = new OlapErrorCode("OLAP_PERSPECTIVE_MULTIPLE_MEMBER_RENAME_LEVEL");
  public static final OlapErrorCode PERSPECTIVE_EXISTING_MEMBER_RENAME_LEVEL = new OlapErrorCode("OLAP_PERSPECTIVE_EXISTING_MEMBER_RENAME_LEVEL");
  public static final OlapErrorCode PERSPECTIVE_MULTIPLE_MEMBER_RENAME_PARENT = new OlapErrorCode("OLAP_PERSPECTIVE_MULTIPLE_MEMBER_RENAME_PARENT");
  public static final OlapErrorCode PERSPECTIVE_EXISTING_MEMBER_RENAME_PARENT = new OlapErrorCode("OLAP_PERSPECTIVE_EXISTING_MEMBER_RENAME_PARENT");
  /**
   * The field name and key match here, so the literal is PREFIX plus the name exactly as written.
   */
  public static final OlapErrorCode MISSING_MONITORING_BIGBROTHER = new OlapErrorCode("OLAP_MISSING_MONITORING_BIGBROTHER");
  public static final OlapErrorCode LEVEL_LOOKUP_BY_KEY_TYPE_MISMATCH = new OlapErrorCode("OLAP_LEVEL_LOOKUP_BY_KEY_TYPE_MISMATCH");
  public static final OlapErrorCode SUB_CUBE_UNEXPECTED_CALCULATED_MEMBER = new OlapErrorCode("OLAP_SUB_CUBE_UNEXPECTED_CALCULATED_MEMBER");
  public static final OlapErrorCode SUB_CUBE_UNEXPECTED_MEASURE_MEMBER = new OlapErrorCode("OLAP_SUB_CUBE_UNEXPECTED_MEASURE_MEMBER");
  public static final OlapErrorCode DATE_PARSING_ERROR = new OlapErrorCode("OLAP_DATE_PARSING_ERROR");
  public static final OlapErrorCode DEFINE_DEFAULT_MEMBER_TYPE_MISMATCH = new OlapErrorCode("OLAP_DEFINE_DEFAULT_MEMBER_TYPE_MISMATCH");
  public static final OlapErrorCode IMPERSONATION_ROLE_UNKNOWN = new OlapErrorCode("OLAP_IMPERSONATION_ROLE_UNKNOWN");
  public static final OlapErrorCode ALERT_EVAL_ERROR = new OlapErrorCode("OLAP_ALERT_EVAL_ERROR");
  public static final OlapErrorCode ALERT_TYPE_MISMATCH = new OlapErrorCode("OLAP_ALERT_TYPE_MISMATCH");
  public static final OlapErrorCode ALERT_MISSING_CUBE = new OlapErrorCode("OLAP_ALERT_MISSING_CUBE");
  public static final OlapErrorCode ALERT_CUBE_UNSPECIFIED = new OlapErrorCode("OLAP_ALERT_CUBE_UNSPECIFIED");
  public static final OlapErrorCode CONST_FUNCTION_USAGE = new OlapErrorCode("OLAP_CONST_FUNCTION_USAGE");
  public static final OlapErrorCode NON_EMPTY_BEHAVIOR_ERROR = new OlapErrorCode("OLAP_NON_EMPTY_BEHAVIOR_ERROR");
  public static final OlapErrorCode STATIC_FUNCTION_MISSING_CUBE = new OlapErrorCode("OLAP_STATIC_FUNCTION_MISSING_CUBE");
  public static final OlapErrorCode NATIVE_FUNCTION_ERROR = new OlapErrorCode("OLAP_NATIVE_FUNCTION_ERROR");
  public static final OlapErrorCode JAVA_NATIVE_FUNCTION_ERROR = new OlapErrorCode("OLAP_JAVA_NATIVE_FUNCTION_ERROR");
  public static final OlapErrorCode JAVA_NATIVE_FUNCTION_COMPILATION_ERROR = new OlapErrorCode("OLAP_JAVA_NATIVE_FUNCTION_COMPILATION_ERROR");
  public static final OlapErrorCode MEASURE_MULTIPLE_MEASURE_GROUPS = new OlapErrorCode("OLAP_MEASURE_MULTIPLE_MEASURE_GROUPS");
  public static final OlapErrorCode MEASURE_MISSING_MEASURES = new OlapErrorCode("OLAP_MEASURE_MISSING_MEASURES");
  public static final OlapErrorCode MEASURE_FORMULA_NOT_SUPPORTED = new OlapErrorCode("OLAP_MEASURE_FORMULA_NOT_SUPPORTED");
  public static final OlapErrorCode MEASURE_FORMULA_MISSING_AGGREGATION = new OlapErrorCode("OLAP_MEASURE_FORMULA_MISSING_AGGREGATION");
  public static final OlapErrorCode CONTEXT_MEMBER_MULTIPLE_MEMBERS = new OlapErrorCode("OLAP_CONTEXT_MEMBER_MULTIPLE_MEMBERS");
  public static final OlapErrorCode DEBUGGER_SCRIPT_ERROR = new OlapErrorCode("OLAP_DEBUGGER_SCRIPT_ERROR");
  public static final OlapErrorCode NEUTRAL_ELEMENT_MISMATCH = new OlapErrorCode("OLAP_NEUTRAL_ELEMENT_MISMATCH");
  public static final OlapErrorCode UNEXPECTED_TUPLE_EVALUATION = new OlapErrorCode("OLAP_UNEXPECTED_TUPLE_EVALUATION");
  /**
   * The key keeps the field's segments unchanged, so "OLAP_IC3_RUN_MDX_ERROR" is the bundle entry
   * this code reads.
   */
  public static final OlapErrorCode IC3_RUN_MDX_ERROR = new OlapErrorCode("OLAP_IC3_RUN_MDX_ERROR");
  public static final OlapErrorCode SET_MATERIALIZATION_LIMIT = new OlapErrorCode("OLAP_SET_MATERIALIZATION_LIMIT");
  public static final OlapErrorCode TIDY_ON_AXES_NOT_SUPPORTED = new OlapErrorCode("OLAP_TIDY_ON_AXES_NOT_SUPPORTED");
  public static final OlapErrorCode TIDY_AXIS_MATERIALIZATION_LIMIT = new OlapErrorCode("OLAP_TIDY_AXIS_MATERIALIZATION_LIMIT");
  /**
   * The _NE suffix makes this a separate key from TIDY_AXIS_MATERIALIZATION_LIMIT on the line
   * above, each needing its own bundle entry.
   */
  public static final OlapErrorCode TIDY_AXIS_MATERIALIZATION_LIMIT_NE = new OlapErrorCode("OLAP_TIDY_AXIS_MATERIALIZATION_LIMIT_NE");
  /**
   * Digits in field names are kept in the keys, so TIDY_AXIS_0_NOT_MATERIALIZED maps to
   * "OLAP_TIDY_AXIS_0_NOT_MATERIALIZED".
   */
  public static final OlapErrorCode TIDY_AXIS_0_NOT_MATERIALIZED = new OlapErrorCode("OLAP_TIDY_AXIS_0_NOT_MATERIALIZED");
  public static final OlapErrorCode TIDY_AXIS_MEASURES_NOT_MATERIALIZED = new OlapErrorCode("OLAP_TIDY_AXIS_MEASURES_NOT_MATERIALIZED");
  public static final OlapErrorCode TIDY_AXIS_0_SIZE_ERROR = new OlapErrorCode("OLAP_TIDY_AXIS_0_SIZE_ERROR");
  public static final OlapErrorCode TIDY_AXIS_MEASURES_SIZE_ERROR = new OlapErrorCode("OLAP_TIDY_AXIS_MEASURES_SIZE_ERROR");
  public static final OlapErrorCode TIDY_AXIS_0_MEASURES_SIZE_ERROR = new OlapErrorCode("OLAP_TIDY_AXIS_0_MEASURES_SIZE_ERROR");
  public static final OlapErrorCode REGEX_ERROR = new OlapErrorCode("OLAP_REGEX_ERROR");
  /**
   * This is the last of 261 codes. Reading any one of them initialises the whole class, which
   * creates all 261 instances at that moment, so the cost of adding codes is paid on first use of
   * any code.
   */
  public static final OlapErrorCode DEPRECATED = new OlapErrorCode("OLAP_DEPRECATED");

  protected OlapErrorCode(@PropertyKey(resourceBundle = "rallemex.dorvefen.exception.OlapErrorCode") String value) {
    // this(...) must be the first statement of the constructor. This false is where every code
    // except NOT_AUTHORIZED gets its flag value.
    this(false, value);
  }

  /**
   * This full constructor is called directly only by NOT_AUTHORIZED and by the delegation above.
   * Being protected, a subclass reaches it through super with its own flag and key.
   */
  protected OlapErrorCode(boolean localizeParams, @PropertyKey(resourceBundle = "rallemex.dorvefen.exception.OlapErrorCode") String value) {
    // Both arguments go to CdErrorCode as received. This class checks neither, so a null or
    // unknown key is left to the superclass or to later lookup.
    super(localizeParams, value);
  }

  @Serial
  private static final long serialVersionUID = 9107747937840337506L;
}
