package rallemex.dorvefen.builder.errors;

import rallemex.dorvefen.exception.OlapErrorCode;

import org.jetbrains.annotations.PropertyKey;

/**
 * Error codes of the schema builder (definition validation, data source access and loading).
 * Each key names an entry of the resource bundle given in the constructors.
 */
public class OlapBuilderErrorCode extends OlapErrorCode {
    /**
     * Every key below starts with this text. Changing it renames all of them, and each bundle
     * entry would have to be renamed to match.
     */
    public static final String PREFIX = "BUILDER_";

    /**
     * Each key is PREFIX plus the constant's own name. For example, ATTRIBUTE_NAME_DUPLICATED has
     * the key BUILDER_ATTRIBUTE_NAME_DUPLICATED. A new constant needs an entry under that key in
     * the bundle, and editing a key's text leaves its old entry unused. Because PREFIX is a
     * compile-time constant, each concatenation is folded into one literal. That lets the
     * PropertyKey check on the constructor see the full key.
     */
    public static final OlapBuilderErrorCode ATTRIBUTE_NAME_DUPLICATED = new OlapBuilderErrorCode(PREFIX + "ATTRIBUTE_NAME_DUPLICATED");
    public static final OlapBuilderErrorCode BACKUP_ERROR = new OlapBuilderErrorCode(PREFIX + "BACKUP_ERROR");
    public static final OlapBuilderErrorCode BACKUP_ERROR_DETAILS = new OlapBuilderErrorCode(PREFIX + "BACKUP_ERROR_DETAILS");
    public static final OlapBuilderErrorCode CHAR_ENCODING_NOT_SUPPORTED = new OlapBuilderErrorCode(PREFIX + "CHAR_ENCODING_NOT_SUPPORTED");
    public static final OlapBuilderErrorCode COLORS_COLUMN_MISSING = new OlapBuilderErrorCode(PREFIX + "COLORS_COLUMN_MISSING");
    public static final OlapBuilderErrorCode COLORS_COLUMN_TYPE_MISMATCH = new OlapBuilderErrorCode(PREFIX + "COLORS_COLUMN_TYPE_MISMATCH");
    public static final OlapBuilderErrorCode COLUMN_SEPARATOR_AND_COMMENT_MARKER_ARE_IDENTICAL = new OlapBuilderErrorCode(PREFIX + "COLUMN_SEPARATOR_AND_COMMENT_MARKER_ARE_IDENTICAL");
    public static final OlapBuilderErrorCode CONNECTION_CLOSED = new OlapBuilderErrorCode(PREFIX + "CONNECTION_CLOSED");
    public static final OlapBuilderErrorCode CUBE_FACT_DEFINING_DIMENSION_AS_LINK_AND_M2M_RELATION = new OlapBuilderErrorCode(PREFIX + "CUBE_FACT_DEFINING_DIMENSION_AS_LINK_AND_M2M_RELATION");
    public static final OlapBuilderErrorCode CUBE_FACT_M2M_DEFINING_CYCLE = new OlapBuilderErrorCode(PREFIX + "CUBE_FACT_M2M_DEFINING_CYCLE");
    public static final OlapBuilderErrorCode CUBE_FACT_M2M_MISSING_ONE_FROM_DIMENSION = new OlapBuilderErrorCode(PREFIX + "CUBE_FACT_M2M_MISSING_ONE_FROM_DIMENSION");
    public static final OlapBuilderErrorCode CUBE_FACT_M2M_MISSING_REFERENCED_DIMENSION = new OlapBuilderErrorCode(PREFIX + "CUBE_FACT_M2M_MISSING_REFERENCED_DIMENSION");
    public static final OlapBuilderErrorCode CUBE_FACT_MEASURE_CELL_PROPERTIES_MDX_ERROR = new OlapBuilderErrorCode(PREFIX + "CUBE_FACT_MEASURE_CELL_PROPERTIES_MDX_ERROR");
    public static final OlapBuilderErrorCode CUBE_FACT_MEASURE_MANDATORY = new OlapBuilderErrorCode(PREFIX + "CUBE_FACT_MEASURE_MANDATORY");
    public static final OlapBuilderErrorCode DATASOURCE_NAME_EMPTY = new OlapBuilderErrorCode(PREFIX + "DATASOURCE_NAME_EMPTY");
    public static final OlapBuilderErrorCode DATA_VIEW_CACHED_TABLE_COLLISSION = new OlapBuilderErrorCode(PREFIX + "DATA_VIEW_CACHED_TABLE_COLLISSION");
    public static final OlapBuilderErrorCode DATA_VIEW_CYCLE = new OlapBuilderErrorCode(PREFIX + "DATA_VIEW_CYCLE");
    public static final OlapBuilderErrorCode DATA_VIEW_JAVA_NOT_ACTIVATED = new OlapBuilderErrorCode(PREFIX + "DATA_VIEW_JAVA_NOT_ACTIVATED");
    public static final OlapBuilderErrorCode DB_TYPE_NOT_SUPPORTED = new OlapBuilderErrorCode(PREFIX + "DB_TYPE_NOT_SUPPORTED");
    public static final OlapBuilderErrorCode DEFAULT_HIERARCHY_EXPECTED = new OlapBuilderErrorCode(PREFIX + "DEFAULT_HIERARCHY_EXPECTED");
    public static final OlapBuilderErrorCode DIMENSION_ID_IS_EMPTY = new OlapBuilderErrorCode(PREFIX + "DIMENSION_ID_IS_EMPTY");
    public static final OlapBuilderErrorCode DIMENSION_NAME_INVALID = new OlapBuilderErrorCode(PREFIX + "DIMENSION_NAME_INVALID");
    public static final OlapBuilderErrorCode DIMENSION_NO_HIERARCHY = new OlapBuilderErrorCode(PREFIX + "DIMENSION_NO_HIERARCHY");
    public static final OlapBuilderErrorCode DIMENSION_UNKNOWN_MEMBER_MISSING_LEVEL = new OlapBuilderErrorCode(PREFIX + "DIMENSION_UNKNOWN_MEMBER_MISSING_LEVEL");
    public static final OlapBuilderErrorCode DIMENSION_UNKNOWN_MEMBER_PARSE_ERROR = new OlapBuilderErrorCode(PREFIX + "DIMENSION_UNKNOWN_MEMBER_PARSE_ERROR");
    public static final OlapBuilderErrorCode DIMENSION_WITH_MULTIPLE_DEFAULT_HIERARCHIES = new OlapBuilderErrorCode(PREFIX + "DIMENSION_WITH_MULTIPLE_DEFAULT_HIERARCHIES");
    public static final OlapBuilderErrorCode DIMENSION_WITH_NO_DEFAULT_HIERARCHY = new OlapBuilderErrorCode(PREFIX + "DIMENSION_WITH_NO_DEFAULT_HIERARCHY");
    public static final OlapBuilderErrorCode DIMENSION_WITH_NO_HIERARCHIES = new OlapBuilderErrorCode(PREFIX + "DIMENSION_WITH_NO_HIERARCHIES");
    public static final OlapBuilderErrorCode EMPTY_PARTITIONS_SQL_STATEMENT = new OlapBuilderErrorCode(PREFIX + "EMPTY_PARTITIONS_SQL_STATEMENT");
    public static final OlapBuilderErrorCode EMPTY_SQL_STATEMENT = new OlapBuilderErrorCode(PREFIX + "EMPTY_SQL_STATEMENT");
    public static final OlapBuilderErrorCode FACTS_ADDING_NULL_MARKER = new OlapBuilderErrorCode(PREFIX + "FACTS_ADDING_NULL_MARKER");
    public static final OlapBuilderErrorCode FACTS_MANY_TO_MANY_TREE_BUILDER_ISSUE = new OlapBuilderErrorCode(PREFIX + "FACTS_MANY_TO_MANY_TREE_BUILDER_ISSUE");
    public static final OlapBuilderErrorCode FACTS_MEASURE_KEY_NOT_FOUND = new OlapBuilderErrorCode(PREFIX + "FACTS_MEASURE_KEY_NOT_FOUND");
    public static final OlapBuilderErrorCode FACTS_MEMBER_KEY_BRIDGE_KEY_NOT_FOUND = new OlapBuilderErrorCode(PREFIX + "FACTS_MEMBER_KEY_BRIDGE_KEY_NOT_FOUND");
    public static final OlapBuilderErrorCode FACTS_MEMBER_KEY_NOT_FOUND = new OlapBuilderErrorCode(PREFIX + "FACTS_MEMBER_KEY_NOT_FOUND");
    public static final OlapBuilderErrorCode FACTS_MEMBER_KEY_NOT_FOUND_WITH_LEVEL = new OlapBuilderErrorCode(PREFIX + "FACTS_MEMBER_KEY_NOT_FOUND_WITH_LEVEL");
    public static final OlapBuilderErrorCode FACTS_MEMBER_M2M_UNRESOLVED = new OlapBuilderErrorCode(PREFIX + "FACTS_MEMBER_M2M_UNRESOLVED");
    public static final OlapBuilderErrorCode FACT_INDEX_EMPTY_DIMENSION = new OlapBuilderErrorCode(PREFIX + "FACT_INDEX_EMPTY_DIMENSION");
    public static final OlapBuilderErrorCode FACT_PARTITION_LEVEL_HIERARCHY_MISMATCH = new OlapBuilderErrorCode(PREFIX + "FACT_PARTITION_LEVEL_HIERARCHY_MISMATCH");
    public static final OlapBuilderErrorCode FACT_PARTITION_LEVEL_NAME_ERROR = new OlapBuilderErrorCode(PREFIX + "FACT_PARTITION_LEVEL_NAME_ERROR");
    public static final OlapBuilderErrorCode FACT_PARTITION_LEVEL_NAME_MISMATCH = new OlapBuilderErrorCode(PREFIX + "FACT_PARTITION_LEVEL_NAME_MISMATCH");
    public static final OlapBuilderErrorCode FACT_PARTITION_NOT_LICENSED = new OlapBuilderErrorCode(PREFIX + "FACT_PARTITION_NOT_LICENSED");
    public static final OlapBuilderErrorCode FAILED_TO_LOAD_TABLES_FROM_DATASOURCE = new OlapBuilderErrorCode(PREFIX + "FAILED_TO_LOAD_TABLES_FROM_DATASOURCE");
    public static final OlapBuilderErrorCode FIELD_IS_EMPTY = new OlapBuilderErrorCode(PREFIX + "FIELD_IS_EMPTY");
    public static final OlapBuilderErrorCode FIELD_IS_NULL = new OlapBuilderErrorCode(PREFIX + "FIELD_IS_NULL");
    public static final OlapBuilderErrorCode FOREIGN_KEY_NULL_IN_FACTS = new OlapBuilderErrorCode(PREFIX + "FOREIGN_KEY_NULL_IN_FACTS");
    public static final OlapBuilderErrorCode HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR = new OlapBuilderErrorCode(PREFIX + "HEADER_INCORRECT_SYNTAX_FOR_COLUMN_WITH_ERROR");
    public static final OlapBuilderErrorCode HEADER_MULTILEVEL_DATA_COLUMN_NAME_DUPLICATED = new OlapBuilderErrorCode(PREFIX + "HEADER_MULTILEVEL_DATA_COLUMN_NAME_DUPLICATED");
    public static final OlapBuilderErrorCode HIERARCHY_AND_ATTRIBUTE_NAME_DUPLICATED = new OlapBuilderErrorCode(PREFIX + "HIERARCHY_AND_ATTRIBUTE_NAME_DUPLICATED");
    public static final OlapBuilderErrorCode HIERARCHY_DEFAULT_MEMBER_NOT_FOUND = new OlapBuilderErrorCode(PREFIX + "HIERARCHY_DEFAULT_MEMBER_NOT_FOUND");
    public static final OlapBuilderErrorCode HIERARCHY_DEFAULT_MEMBER_PARSE_ERROR = new OlapBuilderErrorCode(PREFIX + "HIERARCHY_DEFAULT_MEMBER_PARSE_ERROR");
    public static final OlapBuilderErrorCode HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_TYPE = new OlapBuilderErrorCode(PREFIX + "HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_TYPE");
    public static final OlapBuilderErrorCode HIERARCHY_NAME_DUPLICATED = new OlapBuilderErrorCode(PREFIX + "HIERARCHY_NAME_DUPLICATED");
    public static final OlapBuilderErrorCode HIERARCHY_NO_DEFAULT_MEMBER = new OlapBuilderErrorCode(PREFIX + "HIERARCHY_NO_DEFAULT_MEMBER");
    public static final OlapBuilderErrorCode HIERARCHY_NO_LEVEL = new OlapBuilderErrorCode(PREFIX + "HIERARCHY_NO_LEVEL");
    public static final OlapBuilderErrorCode HTTP_URI_EXCEPTION = new OlapBuilderErrorCode(PREFIX + "HTTP_URI_EXCEPTION");
    public static final OlapBuilderErrorCode HTTP_URI_WRONG_STATUS_CODE = new OlapBuilderErrorCode(PREFIX + "HTTP_URI_WRONG_STATUS_CODE");
    public static final OlapBuilderErrorCode INCREMENTAL_SQL_MISSING_PARAM = new OlapBuilderErrorCode(PREFIX + "INCREMENTAL_SQL_MISSING_PARAM");
    public static final OlapBuilderErrorCode INVALID_COLUMN_SEPARATOR = new OlapBuilderErrorCode(PREFIX + "INVALID_COLUMN_SEPARATOR");
    public static final OlapBuilderErrorCode INVALID_COMMENT_MARKER = new OlapBuilderErrorCode(PREFIX + "INVALID_COMMENT_MARKER");
    public static final OlapBuilderErrorCode INVALID_JAVA_REGEXP = new OlapBuilderErrorCode(PREFIX + "INVALID_JAVA_REGEXP");
    public static final OlapBuilderErrorCode INPUT_TYPE_CONVERSION_ERROR = new OlapBuilderErrorCode(PREFIX + "INPUT_TYPE_CONVERSION_ERROR");
    public static final OlapBuilderErrorCode IO_ERROR = new OlapBuilderErrorCode(PREFIX + "IO_ERROR");
    public static final OlapBuilderErrorCode JAVA_VIEW_ERROR = new OlapBuilderErrorCode(PREFIX + "JAVA_VIEW_ERROR");
    public static final OlapBuilderErrorCode JAVA_VIEW_ERROR_EVALUATING_ROW = new OlapBuilderErrorCode(PREFIX + "JAVA_VIEW_ERROR_EVALUATING_ROW");
    public static final OlapBuilderErrorCode JDBC_CONNECTION_CANNOT_BE_CREATED = new OlapBuilderErrorCode(PREFIX + "JDBC_CONNECTION_CANNOT_BE_CREATED");
    public static final OlapBuilderErrorCode JDBC_DRIVER_CANNOT_BE_INSTANTIATED = new OlapBuilderErrorCode(PREFIX + "JDBC_DRIVER_CANNOT_BE_INSTANTIATED");
    public static final OlapBuilderErrorCode JDBC_DRIVER_NOT_FOUND = new OlapBuilderErrorCode(PREFIX + "JDBC_DRIVER_NOT_FOUND");
    public static final OlapBuilderErrorCode JDBC_INVALID_PARAMS = new OlapBuilderErrorCode(PREFIX + "JDBC_INVALID_PARAMS");
    public static final OlapBuilderErrorCode JDK_NOT_INSTALLED = new OlapBuilderErrorCode(PREFIX + "JDK_NOT_INSTALLED");
    public static final OlapBuilderErrorCode LEVEL_COLUMN_NAME_MANDATORY = new OlapBuilderErrorCode(PREFIX + "LEVEL_COLUMN_NAME_MANDATORY");
    public static final OlapBuilderErrorCode LEVEL_MISSING_ORDER_COLUMN = new OlapBuilderErrorCode(PREFIX + "LEVEL_MISSING_ORDER_COLUMN");
    public static final OlapBuilderErrorCode LEVEL_PATTERN_DUPLICATED_LEVEL = new OlapBuilderErrorCode(PREFIX + "LEVEL_PATTERN_DUPLICATED_LEVEL");
    public static final OlapBuilderErrorCode LEVEL_WITH_COLUMN_MISSING_IN_DATA_SOURCE = new OlapBuilderErrorCode(PREFIX + "LEVEL_WITH_COLUMN_MISSING_IN_DATA_SOURCE");
    public static final OlapBuilderErrorCode LINE_TABLE_ON_PROCESS_LINE = new OlapBuilderErrorCode(PREFIX + "LINE_TABLE_ON_PROCESS_LINE");
    public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_DUPLICATED_USAGE_DIMENSION = new OlapBuilderErrorCode(PREFIX + "LOAD_MEASURE_GROUP_DUPLICATED_USAGE_DIMENSION");
    public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_DUPLICATED_USAGE_FACTS = new OlapBuilderErrorCode(PREFIX + "LOAD_MEASURE_GROUP_DUPLICATED_USAGE_FACTS");
    public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_DUPLICATED_USAGE_M2M = new OlapBuilderErrorCode(PREFIX + "LOAD_MEASURE_GROUP_DUPLICATED_USAGE_M2M");
    public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_MISSING_FACTS = new OlapBuilderErrorCode(PREFIX + "LOAD_MEASURE_GROUP_MISSING_FACTS");
    public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_UNKNOWN_CUBE = new OlapBuilderErrorCode(PREFIX + "LOAD_MEASURE_GROUP_UNKNOWN_CUBE");
    public static final OlapBuilderErrorCode LOAD_MEASURE_GROUP_UNKNOWN_FACTS = new OlapBuilderErrorCode(PREFIX + "LOAD_MEASURE_GROUP_UNKNOWN_FACTS");
    public static final OlapBuilderErrorCode LOAD_PARTITIONS_MISSING_INCR_LOAD = new OlapBuilderErrorCode(PREFIX + "LOAD_PARTITIONS_MISSING_INCR_LOAD");
    public static final OlapBuilderErrorCode LOCALIZATION_KEY_COLUMN_NAME_ERROR = new OlapBuilderErrorCode(PREFIX + "LOCALIZATION_KEY_COLUMN_NAME_ERROR");
    public static final OlapBuilderErrorCode LOCALIZATION_KEY_COLUMN_TYPE_MISMATCH = new OlapBuilderErrorCode(PREFIX + "LOCALIZATION_KEY_COLUMN_TYPE_MISMATCH");
    public static final OlapBuilderErrorCode LOCALIZATION_LOCALE_COLUMN_NAME_ERROR = new OlapBuilderErrorCode(PREFIX + "LOCALIZATION_LOCALE_COLUMN_NAME_ERROR");
    public static final OlapBuilderErrorCode LOCALIZATION_LOCALE_COLUMN_TYPE_MISMATCH = new OlapBuilderErrorCode(PREFIX + "LOCALIZATION_LOCALE_COLUMN_TYPE_MISMATCH");
    public static final OlapBuilderErrorCode MANY_TO_MANY_CUBE_NAME_OVERWRITING_CUBE = new OlapBuilderErrorCode(PREFIX + "MANY_TO_MANY_CUBE_NAME_OVERWRITING_CUBE");
    public static final OlapBuilderErrorCode MEASURE_AGGREGATION_TYPE_MANDATORY = new OlapBuilderErrorCode(PREFIX + "MEASURE_AGGREGATION_TYPE_MANDATORY");
    public static final OlapBuilderErrorCode MEASURE_AGGREGATION_TYPE_NOT_SUPPORT_ARRAY_TYPE = new OlapBuilderErrorCode(PREFIX + "MEASURE_AGGREGATION_TYPE_NOT_SUPPORT_ARRAY_TYPE");
    public static final OlapBuilderErrorCode MEASURE_CELL_PROPERTIES_INVALID = new OlapBuilderErrorCode(PREFIX + "MEASURE_CELL_PROPERTIES_INVALID");
    public static final OlapBuilderErrorCode MEASURE_DATA_TYPE_NOT_SUPPORT_ARRAY_TYPE = new OlapBuilderErrorCode(PREFIX + "MEASURE_DATA_TYPE_NOT_SUPPORT_ARRAY_TYPE");
    public static final OlapBuilderErrorCode MEASURE_EMPTY_TO_ZERO_NOT_SUPPORTED = new OlapBuilderErrorCode(PREFIX + "MEASURE_EMPTY_TO_ZERO_NOT_SUPPORTED");
    public static final OlapBuilderErrorCode MEASURE_KEY_MANDATORY = new OlapBuilderErrorCode(PREFIX + "MEASURE_KEY_MANDATORY");
    public static final OlapBuilderErrorCode MEASURE_MISSING_COLUMN = new OlapBuilderErrorCode(PREFIX + "MEASURE_MISSING_COLUMN");
    public static final OlapBuilderErrorCode MEASURE_NAME_INVALID = new OlapBuilderErrorCode(PREFIX + "MEASURE_NAME_INVALID");
    public static final OlapBuilderErrorCode MEASURE_ROLLUP_HIERARCHY_DEFAULT_TIME_HIERARCHY_MISSING = new OlapBuilderErrorCode(PREFIX + "MEASURE_ROLLUP_HIERARCHY_DEFAULT_TIME_HIERARCHY_MISSING");
    public static final OlapBuilderErrorCode MEASURE_ROLLUP_HIERARCHY_NOT_FOUND = new OlapBuilderErrorCode(PREFIX + "MEASURE_ROLLUP_HIERARCHY_NOT_FOUND");
    public static final OlapBuilderErrorCode MEASURE_ROLLUP_HIERARCHY_PARSE_ERROR = new OlapBuilderErrorCode(PREFIX + "MEASURE_ROLLUP_HIERARCHY_PARSE_ERROR");
    public static final OlapBuilderErrorCode MEASURE_ROLLUP_HIERARCHY_UNEXPECTED_TYPE = new OlapBuilderErrorCode(PREFIX + "MEASURE_ROLLUP_HIERARCHY_UNEXPECTED_TYPE");
    public static final OlapBuilderErrorCode MEASURE_ROLLUP_UNARY_OPERATOR_MISSING_PROPERTY = new OlapBuilderErrorCode(PREFIX + "MEASURE_ROLLUP_UNARY_OPERATOR_MISSING_PROPERTY");
    public static final OlapBuilderErrorCode MEASURE_VALUE_TYPE_MANDATORY = new OlapBuilderErrorCode(PREFIX + "MEASURE_VALUE_TYPE_MANDATORY");
    public static final OlapBuilderErrorCode MEMBER_ATTRIBUTE_NOT_DEFINED = new OlapBuilderErrorCode(PREFIX + "MEMBER_ATTRIBUTE_NOT_DEFINED");
    public static final OlapBuilderErrorCode MEMBER_ATTRIBUTE_NOT_UNIQUE = new OlapBuilderErrorCode(PREFIX + "MEMBER_ATTRIBUTE_NOT_UNIQUE");
    public static final OlapBuilderErrorCode MEMBER_KEY_NOT_UNIQUE_IN_FACT_INDEXING_LEVEL = new OlapBuilderErrorCode(PREFIX + "MEMBER_KEY_NOT_UNIQUE_IN_FACT_INDEXING_LEVEL");
    public static final OlapBuilderErrorCode MEMBER_KEY_NOT_UNIQUE_IN_LEVEL = new OlapBuilderErrorCode(PREFIX + "MEMBER_KEY_NOT_UNIQUE_IN_LEVEL");
    public static final OlapBuilderErrorCode MEMBER_NAME_NOT_UNIQUE_IN_LEVEL = new OlapBuilderErrorCode(PREFIX + "MEMBER_NAME_NOT_UNIQUE_IN_LEVEL");
    public static final OlapBuilderErrorCode MEMBER_WITHOUT_KEY = new OlapBuilderErrorCode(PREFIX + "MEMBER_WITHOUT_KEY");
    public static final OlapBuilderErrorCode MEMBER_WITHOUT_NAME = new OlapBuilderErrorCode(PREFIX + "MEMBER_WITHOUT_NAME");
    public static final OlapBuilderErrorCode MEMBER_WITH_SAME_KEY_IN_PARENT = new OlapBuilderErrorCode(PREFIX + "MEMBER_WITH_SAME_KEY_IN_PARENT");
    public static final OlapBuilderErrorCode MEMBER_WITH_SAME_NAME_IN_PARENT = new OlapBuilderErrorCode(PREFIX + "MEMBER_WITH_SAME_NAME_IN_PARENT");
    public static final OlapBuilderErrorCode MEMBER_WITH_SPACE_NAME = new OlapBuilderErrorCode(PREFIX + "MEMBER_WITH_SPACE_NAME");
    public static final OlapBuilderErrorCode MERGE_CONSISTENCY_ERROR = new OlapBuilderErrorCode(PREFIX + "MERGE_CONSISTENCY_ERROR");
    public static final OlapBuilderErrorCode MERGE_UNSUPPORTED_ERROR = new OlapBuilderErrorCode(PREFIX + "MERGE_UNSUPPORTED_ERROR");
    public static final OlapBuilderErrorCode MERGE_VALIDATION_ERROR = new OlapBuilderErrorCode(PREFIX + "MERGE_VALIDATION_ERROR");
    public static final OlapBuilderErrorCode MULTIPLE_KEY_WITH_NULL_NOT_SUPPORTED = new OlapBuilderErrorCode(PREFIX + "MULTIPLE_KEY_WITH_NULL_NOT_SUPPORTED");
    public static final OlapBuilderErrorCode PARTITION_KEY_NULL_NOT_SUPPORTED = new OlapBuilderErrorCode(PREFIX + "PARTITION_KEY_NULL_NOT_SUPPORTED");
    public static final OlapBuilderErrorCode PERSPECTIVE_DEFINITION_PARSER_ERROR = new OlapBuilderErrorCode(PREFIX + "PERSPECTIVE_DEFINITION_PARSER_ERROR");
    public static final OlapBuilderErrorCode PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH = new OlapBuilderErrorCode(PREFIX + "PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH");
    public static final OlapBuilderErrorCode PERSPECTIVE_NOT_LICENSED = new OlapBuilderErrorCode(PREFIX + "PERSPECTIVE_NOT_LICENSED");
    public static final OlapBuilderErrorCode DATASOURCE_NOT_LICENSED = new OlapBuilderErrorCode(PREFIX + "DATASOURCE_NOT_LICENSED");
    public static final OlapBuilderErrorCode PROPERTY_NAME_DUPLICATED = new OlapBuilderErrorCode(PREFIX + "PROPERTY_NAME_DUPLICATED");
    public static final OlapBuilderErrorCode PROPERTY_NAME_INTRINSIC_ONE = new OlapBuilderErrorCode(PREFIX + "PROPERTY_NAME_INTRINSIC_ONE");
    public static final OlapBuilderErrorCode MEMBER_PROPERTY_INCONSISTENT = new OlapBuilderErrorCode(PREFIX + "MEMBER_PROPERTY_INCONSISTENT");
    public static final OlapBuilderErrorCode PROPERTY_TYPE_MISMATCH = new OlapBuilderErrorCode(PREFIX + "PROPERTY_TYPE_MISMATCH");
    public static final OlapBuilderErrorCode RANGED_HIERARCHY_INVALID_INTERVAL = new OlapBuilderErrorCode(PREFIX + "RANGED_HIERARCHY_INVALID_INTERVAL");
    public static final OlapBuilderErrorCode RANGED_HIERARCHY_MEMBERS_WRONG_ORDER = new OlapBuilderErrorCode(PREFIX + "RANGED_HIERARCHY_MEMBERS_WRONG_ORDER");
    public static final OlapBuilderErrorCode SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR = new OlapBuilderErrorCode(PREFIX + "SCHEMA_SCRIPT_EMBEDDED_MDX_ERROR");
    public static final OlapBuilderErrorCode TABLE_COLUMN_INVALID_NULL_OBJECT = new OlapBuilderErrorCode(PREFIX + "TABLE_COLUMN_INVALID_NULL_OBJECT");
    public static final OlapBuilderErrorCode TABLE_COLUMN_NAME_IS_EMPTY = new OlapBuilderErrorCode(PREFIX + "TABLE_COLUMN_NAME_IS_EMPTY");
    public static final OlapBuilderErrorCode TABLE_COLUMN_TYPE_NOT_DEFINED = new OlapBuilderErrorCode(PREFIX + "TABLE_COLUMN_TYPE_NOT_DEFINED");
    public static final OlapBuilderErrorCode TABLE_ID_IS_EMPTY = new OlapBuilderErrorCode(PREFIX + "TABLE_ID_IS_EMPTY");
    public static final OlapBuilderErrorCode TABLE_INCR_COLUMN_INVALID = new OlapBuilderErrorCode(PREFIX + "TABLE_INCR_COLUMN_INVALID");
    public static final OlapBuilderErrorCode TABLE_INCR_COLUMN_NULL = new OlapBuilderErrorCode(PREFIX + "TABLE_INCR_COLUMN_NULL");
    public static final OlapBuilderErrorCode TABLE_INCR_COLUMN_STRATEGY_MANDATORY = new OlapBuilderErrorCode(PREFIX + "TABLE_INCR_COLUMN_STRATEGY_MANDATORY");
    public static final OlapBuilderErrorCode TABLE_NAME_IS_EMPTY = new OlapBuilderErrorCode(PREFIX + "TABLE_NAME_IS_EMPTY");
    public static final OlapBuilderErrorCode TABLE_NOT_FOUND = new OlapBuilderErrorCode(PREFIX + "TABLE_NOT_FOUND");
    public static final OlapBuilderErrorCode TABLE_PARTITIONING_WITH_INCR_LOAD = new OlapBuilderErrorCode(PREFIX + "TABLE_PARTITIONING_WITH_INCR_LOAD");
    public static final OlapBuilderErrorCode TABLE_PARTITION_COLUMN_INVALID = new OlapBuilderErrorCode(PREFIX + "TABLE_PARTITION_COLUMN_INVALID");
    public static final OlapBuilderErrorCode TABLE_PARTITION_NOT_LICENSED = new OlapBuilderErrorCode(PREFIX + "TABLE_PARTITION_NOT_LICENSED");
    public static final OlapBuilderErrorCode UNEXPECTED_ERROR = new OlapBuilderErrorCode(PREFIX + "UNEXPECTED_ERROR");
    public static final OlapBuilderErrorCode WRONG_PARTITION_STRATEGY = new OlapBuilderErrorCode(PREFIX + "WRONG_PARTITION_STRATEGY");

    /**
     * Changing this breaks reading back codes serialized with the current value.
     */
    private static final long serialVersionUID = -2795187430316342810L;

    /**
     * Every constant above uses this constructor, so none of them asks for its params to be
     * localized.
     */
    protected OlapBuilderErrorCode(@PropertyKey(resourceBundle = "rallemex.dorvefen.builder.errors.OlapBuilderErrorCode") final String value) {
        this(false, value);
    }

    /**
     * The flag goes unchanged to OlapErrorCode. Being protected, this form is open only to
     * subclasses and this class, and no constant here uses it.
     */
    protected OlapBuilderErrorCode(final boolean localizeParams,
                                   @PropertyKey(resourceBundle = "rallemex.dorvefen.builder.errors.OlapBuilderErrorCode") final String value) {
        super(localizeParams, value);
    }
}
