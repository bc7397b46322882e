/*
 * Declares the fixed set of role-definition error codes as shared static constants of a subclass
 * of OlapErrorCode. Each constant is built from PREFIX plus its own name, and @PropertyKey marks
 * that string as a key of the OlapRoleDefinitionErrorCode resource bundle in this package, so each
 * code pairs with one bundle entry. Both constructors end in the OlapErrorCode constructor with a
 * boolean flag and the key, and the one-argument form always passes false.
 * OlapRoleDefinitionErrorException and OlapRoleDefinitionErrorManager take these constants to
 * build OlapRoleDefinitionError values.
 */
package rallemex.dorvefen.authorization.errors;

import rallemex.dorvefen.exception.OlapErrorCode;

import org.jetbrains.annotations.PropertyKey;

/**
 * Defines an authorized applications roles definitions error code.<br>
 * <br>
 */
@SuppressWarnings("WeakerAccess")
public class OlapRoleDefinitionErrorCode extends OlapErrorCode {
    /**
     * Shared prefix of every key in this class; for example PREFIX + "FIELD_IS_NULL" yields
     * "ROLES_FIELD_IS_NULL". Changing it renames all keys at once, so every bundle entry would
     * need the same rename or the lookups would no longer match.
     */
    public static final String PREFIX = "ROLES_";

    /**
     * OlapRoleDefinitionErrorManager.createUnexpectedError pairs this code with the
     * RuntimeException it is given.
     */
    public static final OlapRoleDefinitionErrorCode
            UNEXPECTED_ERROR = new OlapRoleDefinitionErrorCode(PREFIX + "UNEXPECTED_ERROR");

    /**
     * Generic field-level keys with no named area in them; they sit beside the per-area families
     * below and use the one-argument constructor, so their flag is false.
     */
    public static final OlapRoleDefinitionErrorCode FIELD_IS_NULL = new OlapRoleDefinitionErrorCode(PREFIX + "FIELD_IS_NULL");
    public static final OlapRoleDefinitionErrorCode FIELD_IS_EMPTY = new OlapRoleDefinitionErrorCode(PREFIX + "FIELD_IS_EMPTY");
    /**
     * Key "ROLES_ROLE_DUPLICATED_NAME"; it is the only duplicate-name code at role level, while
     * schema permissions have their own duplicate code further down.
     */
    public static final OlapRoleDefinitionErrorCode ROLE_DUPLICATED_NAME =
            new OlapRoleDefinitionErrorCode(PREFIX + "ROLE_DUPLICATED_NAME");
    /**
     * Two separate keys, "ROLES_FLAT_AUTH_INVALID" and "ROLES_FLAT_AUTH_INVALID_X"; each maps to
     * its own bundle entry, so the two can carry different message text.
     */
    public static final OlapRoleDefinitionErrorCode FLAT_AUTH_INVALID = new OlapRoleDefinitionErrorCode(PREFIX + "FLAT_AUTH_INVALID");
    public static final OlapRoleDefinitionErrorCode FLAT_AUTH_INVALID_X = new OlapRoleDefinitionErrorCode(PREFIX + "FLAT_AUTH_INVALID_X");

    /**
     * Schema family; the dimension, hierarchy, cube and measure-group groups below repeat the same
     * key pattern of *_NAMES_TYPE_IS_NULL, *_NAME_UNKNOWN, *_PERMISSION_NOT_AUTHORIZED and
     * *_PERMISSION_NAME_UNKNOWN, differing only in the area word.
     */
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_SCHEMA_NAMES_TYPE_IS_NULL =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_SCHEMA_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_SCHEMA_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_SCHEMA_NAME_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode SCHEMA_PERMISSION_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(PREFIX + "SCHEMA_PERMISSION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode SCHEMA_PERMISSION_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "SCHEMA_PERMISSION_NAME_UNKNOWN");
    /**
     * SCHEMA_PERMISSION_DUPLICATED_NAME and SCHEMA_PERMISSION_CUBE_BASED_FACTORY are extra to the
     * schema family; no other area has a duplicated-name or factory key.
     */
    public static final OlapRoleDefinitionErrorCode SCHEMA_PERMISSION_DUPLICATED_NAME =
            new OlapRoleDefinitionErrorCode(PREFIX + "SCHEMA_PERMISSION_DUPLICATED_NAME");
    public static final OlapRoleDefinitionErrorCode SCHEMA_PERMISSION_CUBE_BASED_FACTORY =
            new OlapRoleDefinitionErrorCode(PREFIX + "SCHEMA_PERMISSION_CUBE_BASED_FACTORY");

    public static final OlapRoleDefinitionErrorCode AUTHORIZED_DIMENSION_NAMES_TYPE_IS_NULL =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_DIMENSION_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_DIMENSION_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_DIMENSION_NAME_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode DIMENSION_PERMISSION_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(PREFIX + "DIMENSION_PERMISSION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode DIMENSION_PERMISSION_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "DIMENSION_PERMISSION_NAME_UNKNOWN");
    /**
     * EMPTY_RESOLVED_AUTHORIZED_* keys exist only for dimensions, hierarchies and measure groups,
     * not for schemas or cubes.
     */
    public static final OlapRoleDefinitionErrorCode EMPTY_RESOLVED_AUTHORIZED_DIMENSIONS =
            new OlapRoleDefinitionErrorCode(PREFIX + "EMPTY_RESOLVED_AUTHORIZED_DIMENSIONS");

    public static final OlapRoleDefinitionErrorCode AUTHORIZED_HIERARCHY_NAMES_TYPE_IS_NULL =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_HIERARCHY_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_HIERARCHY_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_HIERARCHY_NAME_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode HIERARCHY_PERMISSION_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(PREFIX + "HIERARCHY_PERMISSION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode HIERARCHY_PERMISSION_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "HIERARCHY_PERMISSION_NAME_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode EMPTY_RESOLVED_AUTHORIZED_HIERARCHIES =
            new OlapRoleDefinitionErrorCode(PREFIX + "EMPTY_RESOLVED_AUTHORIZED_HIERARCHIES");

    public static final OlapRoleDefinitionErrorCode AUTHORIZED_CUBE_NAMES_TYPE_IS_NULL =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_CUBE_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_CUBE_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_CUBE_NAME_UNKNOWN");
    /**
     * Perspective keys sit inside the cube group; there is no PERSPECTIVE_PERMISSION_* code, only
     * the CUBE_PERMISSION_* pair that follows.
     */
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_PERSPECTIVE_NAMES_TYPE_IS_NULL =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_PERSPECTIVE_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_PERSPECTIVE_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_PERSPECTIVE_NAME_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode CUBE_PERMISSION_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(PREFIX + "CUBE_PERMISSION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode CUBE_PERMISSION_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "CUBE_PERMISSION_NAME_UNKNOWN");

    public static final OlapRoleDefinitionErrorCode AUTHORIZED_MEASURE_GROUP_NAMES_TYPE_IS_NULL =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_MEASURE_GROUP_NAMES_TYPE_IS_NULL");
    public static final OlapRoleDefinitionErrorCode AUTHORIZED_MEASURE_GROUP_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "AUTHORIZED_MEASURE_GROUP_NAME_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode MEASURE_GROUP_PERMISSION_NAME_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "MEASURE_GROUP_PERMISSION_NAME_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode MEASURE_GROUP_PERMISSION_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(PREFIX + "MEASURE_GROUP_PERMISSION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode EMPTY_RESOLVED_AUTHORIZED_MEASURE_GROUPS =
            new OlapRoleDefinitionErrorCode(PREFIX + "EMPTY_RESOLVED_AUTHORIZED_MEASURE_GROUPS");

    /**
     * Six APP_* keys, all with the false flag from the one-argument constructor; they are distinct
     * from the APPLICATION_* codes near the end, which set the flag explicitly.
     */
    public static final OlapRoleDefinitionErrorCode APP_MISSING_FEATURES = new OlapRoleDefinitionErrorCode(PREFIX + "APP_MISSING_FEATURES");
    public static final OlapRoleDefinitionErrorCode APP_MISSING_FEATURE_NAME =
            new OlapRoleDefinitionErrorCode(PREFIX + "APP_MISSING_FEATURE_NAME");
    public static final OlapRoleDefinitionErrorCode APP_MISSING_PERMISSION =
            new OlapRoleDefinitionErrorCode(PREFIX + "APP_MISSING_PERMISSION");
    public static final OlapRoleDefinitionErrorCode APP_MISSING_FEATURE = new OlapRoleDefinitionErrorCode(PREFIX + "APP_MISSING_FEATURE");
    public static final OlapRoleDefinitionErrorCode APP_UNEXPECTED_FEATURE =
            new OlapRoleDefinitionErrorCode(PREFIX + "APP_UNEXPECTED_FEATURE");
    public static final OlapRoleDefinitionErrorCode APP_MULTI_SELECT_FEATURE =
            new OlapRoleDefinitionErrorCode(PREFIX + "APP_MULTI_SELECT_FEATURE");

    /**
     * Plain *_UNKNOWN keys without AUTHORIZED_ or PERMISSION_ in the name, one each for dimension,
     * cube, perspective, hierarchy and measure group; PERSPECTIVE_WITH_DENIED_CUBE is the only key
     * here naming two areas.
     */
    public static final OlapRoleDefinitionErrorCode DIMENSION_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "DIMENSION_UNKNOWN");

    public static final OlapRoleDefinitionErrorCode CUBE_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "CUBE_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode PERSPECTIVE_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "PERSPECTIVE_UNKNOWN");
    public static final OlapRoleDefinitionErrorCode PERSPECTIVE_WITH_DENIED_CUBE =
            new OlapRoleDefinitionErrorCode(PREFIX + "PERSPECTIVE_WITH_DENIED_CUBE");

    public static final OlapRoleDefinitionErrorCode HIERARCHY_UNKNOWN = new OlapRoleDefinitionErrorCode(PREFIX + "HIERARCHY_UNKNOWN");

    public static final OlapRoleDefinitionErrorCode MEASURE_GROUP_UNKNOWN =
            new OlapRoleDefinitionErrorCode(PREFIX + "MEASURE_GROUP_UNKNOWN");

    /**
     * Five MDX_PARSE_* keys: two for hierarchies (default member, members) and three for
     * measure-group cells (allowed, denied, missing).
     */
    public static final OlapRoleDefinitionErrorCode MDX_PARSE_HIERARCHY_DEFAULT_MEMBER_ERROR =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_PARSE_HIERARCHY_DEFAULT_MEMBER_ERROR");

    public static final OlapRoleDefinitionErrorCode MDX_PARSE_HIERARCHY_MEMBERS_ERROR =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_PARSE_HIERARCHY_MEMBERS_ERROR");

    public static final OlapRoleDefinitionErrorCode MDX_PARSE_MEASURE_GROUP_ALLOWED_CELLS_ERROR =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_PARSE_MEASURE_GROUP_ALLOWED_CELLS_ERROR");

    public static final OlapRoleDefinitionErrorCode MDX_PARSE_MEASURE_GROUP_DENIED_CELLS_ERROR =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_PARSE_MEASURE_GROUP_DENIED_CELLS_ERROR");

    public static final OlapRoleDefinitionErrorCode MDX_PARSE_MEASURE_GROUP_MISSING_CELLS =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_PARSE_MEASURE_GROUP_MISSING_CELLS");

    /**
     * Five MDX_EVAL_* keys for a hierarchy default member: a general error, unexpected hierarchy,
     * type mismatch, not authorized, and calculated member.
     */
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_ERROR =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_ERROR");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_HIERARCHY =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_UNEXPECTED_HIERARCHY");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_TYPE_MISMATCH =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_TYPE_MISMATCH");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_AS_CALC_MEMBER =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_DEFAULT_MEMBER_AS_CALC_MEMBER");

    /**
     * Hierarchy members evaluation has four keys; unlike the default-member set it has an EMPTY
     * key but no NOT_AUTHORIZED or calculated-member key.
     */
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_MEMBERS_UNEXPECTED_HIERARCHY =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_MEMBERS_UNEXPECTED_HIERARCHY");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_MEMBERS_TYPE_MISMATCH =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_MEMBERS_TYPE_MISMATCH");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_MEMBERS_ERROR =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_MEMBERS_ERROR");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_HIERARCHY_MEMBERS_EMPTY =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_HIERARCHY_MEMBERS_EMPTY");

    /**
     * Allowed and denied cells each get TYPE_MISMATCH, ERROR and EMPTY, mirrored key for key and
     * differing only in ALLOWED or DENIED.
     */
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TYPE_MISMATCH =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TYPE_MISMATCH");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_ERROR =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_ERROR");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_EMPTY =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_EMPTY");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TYPE_MISMATCH =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TYPE_MISMATCH");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_ERROR =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_ERROR");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_EMPTY =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_EMPTY");

    /**
     * Tuple-level keys, five per side (NULL, INVALID, NON_EXIST, MEASURE, DIMENSIONALITY); the
     * allowed set here and the denied set below match one to one.
     */
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_NULL =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_NULL");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_INVALID =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_INVALID");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_NON_EXIST =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_NON_EXIST");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_MEASURE =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_MEASURE");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_DIMENSIONALITY =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_DIMENSIONALITY");

    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_NULL =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_NULL");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_INVALID =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_INVALID");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_NON_EXIST =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_NON_EXIST");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_MEASURE =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_MEASURE");
    public static final OlapRoleDefinitionErrorCode MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_DIMENSIONALITY =
            new OlapRoleDefinitionErrorCode(PREFIX + "MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_DIMENSIONALITY");

    /**
     * Two setup keys that differ only in FATAL; both keep the false flag.
     */
    public static final OlapRoleDefinitionErrorCode APPLICATIONS_PERMISSIONS_SETUP_FATAL_ERROR =
            new OlapRoleDefinitionErrorCode(PREFIX + "APPLICATIONS_PERMISSIONS_SETUP_FATAL_ERROR");
    public static final OlapRoleDefinitionErrorCode APPLICATIONS_PERMISSIONS_SETUP_ERROR =
            new OlapRoleDefinitionErrorCode(PREFIX + "APPLICATIONS_PERMISSIONS_SETUP_ERROR");

    /**
     * From here each code uses the two-argument constructor: five pass true, and
     * QUERY_NOT_AUTHORIZED passes false, the same flag the one-argument constructor would give.
     */
    public static final OlapRoleDefinitionErrorCode APPLICATION_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(true, PREFIX + "APPLICATION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode APPLICATION_FEATURE_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(true, PREFIX + "APPLICATION_FEATURE_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode SCHEMA_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(true, PREFIX + "SCHEMA_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode REPORT_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(true, PREFIX + "REPORT_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode DISCUSSION_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(true, PREFIX + "DISCUSSION_NOT_AUTHORIZED");
    public static final OlapRoleDefinitionErrorCode QUERY_NOT_AUTHORIZED =
            new OlapRoleDefinitionErrorCode(false, PREFIX + "QUERY_NOT_AUTHORIZED");

    /**
     * Identifier Java serialization compares against the value recorded in a stream; if they
     * differ, reading the object back fails with InvalidClassException.
     */
    private static final long serialVersionUID = -5328050192119923209L;

    @SuppressWarnings("SameParameterValue")
    protected OlapRoleDefinitionErrorCode(@PropertyKey(resourceBundle = "rallemex.dorvefen.authorization.errors." +
            "OlapRoleDefinitionErrorCode") final String value) {
        // Delegates with false, so every code built through this constructor has the flag off.
        this(false, value);
    }

    protected OlapRoleDefinitionErrorCode(final boolean localizeParams,
                          @PropertyKey(resourceBundle = "rallemex.dorvefen.authorization.errors." +
            "OlapRoleDefinitionErrorCode") final String value) {
        // Forwards the flag and the key unchanged to OlapErrorCode, which decides what the flag
        // does.
        super(localizeParams, value);
    }
}
