/*
 * Defines the fixed set of expected error codes the server raises, grouped into pivot table,
 * builder, role and user codes. Each code is a shared singleton built from a string literal that
 * starts with IC_. The constant names match their literals minus that prefix; for example,
 * USER_MISSING carries "IC_USER_MISSING". The constructor is private, so other classes cannot
 * create new codes, and callers refer to these constants directly instead.
 */
package rallemex.dorvefen.server.error;

import rallemex.common.exception.CdErrorCode;

public class DorveFenServerExpectedErrorCode extends CdErrorCode {

    /**
     * A fixed serial version id keeps serialized codes compatible with this class even when it is
     * recompiled with changes.
     */
    private static final long serialVersionUID = -6817957045626214952L;

    /**
     * The constants below spell the IC_ prefix out in each literal rather than composing it from
     * PREFIX, so a new code must include the prefix in its literal by hand.
     */
    public static final String PREFIX = "IC_";

    /** Pivot Table */
    public static final DorveFenServerExpectedErrorCode PIVOT_TABLE_MODEL_MISSING = new DorveFenServerExpectedErrorCode("IC_PIVOT_TABLE_MODEL_MISSING");

    /** Builder */
    public static final DorveFenServerExpectedErrorCode BUILDER_CONSTRAINT_ERROR = new DorveFenServerExpectedErrorCode("IC_BUILDER_CONSTRAINT_ERROR");
    public static final DorveFenServerExpectedErrorCode BUILDER_MISSING = new DorveFenServerExpectedErrorCode("IC_BUILDER_MISSING");
    /**
     * Optimistic locking has its own code for builders, roles and users alike, so each kind of
     * definition can report its own conflict.
     */
    public static final DorveFenServerExpectedErrorCode BUILDER_OPTIMISTIC_LOCKING = new DorveFenServerExpectedErrorCode("IC_BUILDER_OPTIMISTIC_LOCKING");
    public static final DorveFenServerExpectedErrorCode BUILDER_SCHEMA_DEF_NOT_FOUND = new DorveFenServerExpectedErrorCode("IC_BUILDER_SCHEMA_DEF_NOT_FOUND");
    public static final DorveFenServerExpectedErrorCode BUILDER_SCHEMA_DEF_SIZE_MAX = new DorveFenServerExpectedErrorCode("IC_BUILDER_SCHEMA_DEF_SIZE_MAX");
    public static final DorveFenServerExpectedErrorCode BUILDER_SCHEMA_DEF_XML_INVALID = new DorveFenServerExpectedErrorCode("IC_BUILDER_SCHEMA_DEF_XML_INVALID");
    public static final DorveFenServerExpectedErrorCode BUILDER_VALIDATION_ERRORS = new DorveFenServerExpectedErrorCode("IC_BUILDER_VALIDATION_ERRORS");

    /** Role */
    public static final DorveFenServerExpectedErrorCode ROLE_ADMIN_DEF = new DorveFenServerExpectedErrorCode("IC_ROLE_ADMIN_DEF");
    public static final DorveFenServerExpectedErrorCode ROLE_DEF_INVALID = new DorveFenServerExpectedErrorCode("IC_ROLE_DEF_INVALID");
    public static final DorveFenServerExpectedErrorCode ROLE_DEF_XML_INVALID = new DorveFenServerExpectedErrorCode("IC_ROLE_DEF_XML_INVALID");
    public static final DorveFenServerExpectedErrorCode ROLE_MISSING = new DorveFenServerExpectedErrorCode("IC_ROLE_MISSING");
    public static final DorveFenServerExpectedErrorCode ROLE_OPTIMISTIC_LOCKING = new DorveFenServerExpectedErrorCode("IC_ROLE_OPTIMISTIC_LOCKING");
    public static final DorveFenServerExpectedErrorCode ROLE_VALIDATION_ERRORS = new DorveFenServerExpectedErrorCode("IC_ROLE_VALIDATION_ERRORS");

    /** Users */
    public static final DorveFenServerExpectedErrorCode USER_DEF_INVALID = new DorveFenServerExpectedErrorCode("IC_USER_DEF_INVALID");
    public static final DorveFenServerExpectedErrorCode USER_DEF_XML_INVALID = new DorveFenServerExpectedErrorCode("IC_USER_DEF_XML_INVALID");
    public static final DorveFenServerExpectedErrorCode USER_MISSING = new DorveFenServerExpectedErrorCode("IC_USER_MISSING");
    public static final DorveFenServerExpectedErrorCode USER_OPTIMISTIC_LOCKING = new DorveFenServerExpectedErrorCode("IC_USER_OPTIMISTIC_LOCKING");

    /**
     * Constructor
     *
     * @param value the value
     */
    private DorveFenServerExpectedErrorCode(final String value) {
        // The literal is passed unchanged to CdErrorCode; nothing here checks it for the prefix or
        // for duplicates among the constants.
        super(value);
    }
}
