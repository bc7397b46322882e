/*
 * Defines the error codes for scheduler definitions as shared constants of an OlapErrorCode
 * subclass. Each constant is built by joining PREFIX and its own name, so UUID_MISSING carries the
 * value "SCHEDULER_UUID_MISSING". The constructor's @PropertyKey annotation marks that value as a
 * key of the named resource bundle, which lets the IDE check that each constructed string is
 * present there. The constants are created once when the class loads and are then reused wherever
 * code refers to them, so the same code object stands for the same error across the program.
 */
package rallemex.dorvefen.server.scheduler.errors;

import rallemex.dorvefen.exception.OlapErrorCode;

import org.jetbrains.annotations.PropertyKey;

public class DorveFenSchedulerDefinitionErrorCode extends OlapErrorCode {
	/**
	 * Prepended to every code below; changing it changes every key, and each one must then be
	 * changed in the resource bundle too.
	 */
	public final static String PREFIX = "SCHEDULER_";

	/**
	 * Each constant repeats its field name after the prefix, so a renamed field and its string
	 * value should stay in step with the bundle key.
	 */
	public final static DorveFenSchedulerDefinitionErrorCode UNEXPECTED_ERROR = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "UNEXPECTED_ERROR" );
	public final static DorveFenSchedulerDefinitionErrorCode FIELD_IS_NULL = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "FIELD_IS_NULL" );
	public final static DorveFenSchedulerDefinitionErrorCode FIELD_IS_EMPTY = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "FIELD_IS_EMPTY" );
	/**
	 * The codes from here through the cron code are named after single fields or checks of a
	 * definition, such as thread count, UUIDs, hours, minutes and periods.
	 */
	public final static DorveFenSchedulerDefinitionErrorCode THREAD_COUNT_INVALID = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "THREAD_COUNT_INVALID" );
	public final static DorveFenSchedulerDefinitionErrorCode UUID_MISSING = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "UUID_MISSING" );
	public final static DorveFenSchedulerDefinitionErrorCode UUID_DUPLICATED = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "UUID_DUPLICATED" );
	public final static DorveFenSchedulerDefinitionErrorCode HOURS_INVALID = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "HOURS_INVALID" );
	public final static DorveFenSchedulerDefinitionErrorCode MINUTES_INVALID = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "MINUTES_INVALID" );
	public final static DorveFenSchedulerDefinitionErrorCode HOURS_MINUTES_INVALID = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "HOURS_MINUTES_INVALID" );
	public final static DorveFenSchedulerDefinitionErrorCode DAYS_OF_MONTH_INVALID = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "DAYS_OF_MONTH_INVALID" );
	public final static DorveFenSchedulerDefinitionErrorCode PERIOD_INVALID = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "PERIOD_INVALID" );
	public final static DorveFenSchedulerDefinitionErrorCode EXCLUDING_PERIOD_INVALID = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "EXCLUDING_PERIOD_INVALID" );
	public final static DorveFenSchedulerDefinitionErrorCode START_END_INCONSISTENCY = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "START_END_INCONSISTENCY" );
	/**
	 * The codes named after files cover not-a-file, read, save, import and apply cases.
	 */
	public final static DorveFenSchedulerDefinitionErrorCode FILE_NOT_FILE = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "FILE_NOT_FILE" );
	public final static DorveFenSchedulerDefinitionErrorCode FILE_READ_ERROR = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "FILE_READ_ERROR" );
	public final static DorveFenSchedulerDefinitionErrorCode FILE_SAVE_ERROR = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "FILE_SAVE_ERROR" );
	public final static DorveFenSchedulerDefinitionErrorCode FILE_IMPORT_ERROR = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "FILE_IMPORT_ERROR" );
	public final static DorveFenSchedulerDefinitionErrorCode FILE_APPLY_ERROR = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "FILE_APPLY_ERROR" );
	/**
	 * These codes are named after deleting, saving and optimistic locking of definitions.
	 */
	public final static DorveFenSchedulerDefinitionErrorCode DELETE_ERROR = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "DELETE_ERROR" );
	public final static DorveFenSchedulerDefinitionErrorCode SAVE_ERROR = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "SAVE_ERROR" );
	public final static DorveFenSchedulerDefinitionErrorCode OPTIMISTIC_LOCKING = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "OPTIMISTIC_LOCKING" );
	public final static DorveFenSchedulerDefinitionErrorCode ALERT_INVALID_TO_ADDRESSES = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "ALERT_INVALID_TO_ADDRESSES" );
	/**
	 * Named after the on-data-changed trigger and a missing schema.
	 */
	public final static DorveFenSchedulerDefinitionErrorCode ON_DATA_CHANGED_MISSING_SCHEMA = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "ON_DATA_CHANGED_MISSING_SCHEMA" );
	public final static DorveFenSchedulerDefinitionErrorCode CRON_EXPRESSION_INVALID  = new DorveFenSchedulerDefinitionErrorCode ( PREFIX + "CRON_EXPRESSION_INVALID" );

	/**
	 * Pins the Java serialization version so that it does not depend on the fields declared in
	 * this class.
	 */
	private static final long serialVersionUID = -1556738020202206822L;

	/**
	 * Protected, so new codes come only from this class or a subclass; the annotation ties the
	 * value to the bundle named in the annotation.
	 */
	protected DorveFenSchedulerDefinitionErrorCode ( @PropertyKey ( resourceBundle = "rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode" ) String value ) {
		super ( value );
	}
}
