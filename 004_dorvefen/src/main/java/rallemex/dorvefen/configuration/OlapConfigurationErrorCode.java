/*
 * Defines the configuration error codes as shared constants, each an instance carrying a string
 * key. Every key is PREFIX followed by a quoted suffix, so all keys start with CONFIGURATION_. The
 * protected constructor limits codes to these constants or subclasses. The errors and exceptions
 * of this package take these codes as their code.
 */
package rallemex.dorvefen.configuration;

import rallemex.common.exception.CdErrorCode;

import org.jetbrains.annotations.PropertyKey;

public class OlapConfigurationErrorCode extends CdErrorCode{

/*----------------------------------------------------------------------------*/
public static final String PREFIX="CONFIGURATION_";

/*----------------------------------------------------------------------------*/
public static final OlapConfigurationErrorCode DORVEFEN_CONF_INSTALL_NOT_EXIST=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_CONF_INSTALL_NOT_EXIST");

/**
 * Pairs with the NOT_EXIST code above. The same NOT_EXIST/NOT_FILE pairing repeats for the
 * install, system property and environment variants of both CONF and LOG4J, twelve codes in all.
 */
public static final OlapConfigurationErrorCode DORVEFEN_CONF_INSTALL_NOT_FILE=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_CONF_INSTALL_NOT_FILE");

public static final OlapConfigurationErrorCode DORVEFEN_LOG4J_INSTALL_NOT_EXIST=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_LOG4J_INSTALL_NOT_EXIST");

public static final OlapConfigurationErrorCode DORVEFEN_LOG4J_INSTALL_NOT_FILE=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_LOG4J_INSTALL_NOT_FILE");

/**
 * Example of key building: this constant's full key is
 * CONFIGURATION_DORVEFEN_CONF_SYS_PROP_NOT_EXIST.
 */
public static final OlapConfigurationErrorCode DORVEFEN_CONF_SYS_PROP_NOT_EXIST=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_CONF_SYS_PROP_NOT_EXIST");

public static final OlapConfigurationErrorCode DORVEFEN_CONF_SYS_PROP_NOT_FILE=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_CONF_SYS_PROP_NOT_FILE");

public static final OlapConfigurationErrorCode DORVEFEN_CONF_ENV_NOT_EXIST=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_CONF_ENV_NOT_EXIST");

public static final OlapConfigurationErrorCode DORVEFEN_CONF_ENV_NOT_FILE=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_CONF_ENV_NOT_FILE");

public static final OlapConfigurationErrorCode DORVEFEN_LOG4J_SYS_PROP_NOT_EXIST=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_LOG4J_SYS_PROP_NOT_EXIST");

public static final OlapConfigurationErrorCode DORVEFEN_LOG4J_SYS_PROP_NOT_FILE=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_LOG4J_SYS_PROP_NOT_FILE");

public static final OlapConfigurationErrorCode DORVEFEN_LOG4J_ENV_NOT_EXIST=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_LOG4J_ENV_NOT_EXIST");

public static final OlapConfigurationErrorCode DORVEFEN_LOG4J_ENV_NOT_FILE=
			new OlapConfigurationErrorCode(PREFIX+"DORVEFEN_LOG4J_ENV_NOT_FILE");

/**
 * From here to GENERAL_ERROR the suffix equals the field name, so this key is
 * CONFIGURATION_IO_ERROR.
 */
public static final OlapConfigurationErrorCode IO_ERROR=
			new OlapConfigurationErrorCode(PREFIX+"IO_ERROR");

public static final OlapConfigurationErrorCode XML_ERROR=
			new OlapConfigurationErrorCode(PREFIX+"XML_ERROR");

public static final OlapConfigurationErrorCode GENERAL_ERROR=
			new OlapConfigurationErrorCode(PREFIX+"GENERAL_ERROR");

/**
 * This and the five PROPERTY_ codes below also use their field name as the suffix.
 */
public static final OlapConfigurationErrorCode DUPLICATED_PLUGIN_NAME=
			new OlapConfigurationErrorCode(PREFIX+"DUPLICATED_PLUGIN_NAME");

public static final OlapConfigurationErrorCode PROPERTY_ON_ERROR=
			new OlapConfigurationErrorCode(PREFIX+"PROPERTY_ON_ERROR");

public static final OlapConfigurationErrorCode PROPERTY_IS_UNKNOWN=
			new OlapConfigurationErrorCode(PREFIX+"PROPERTY_IS_UNKNOWN");

public static final OlapConfigurationErrorCode PROPERTY_IS_MISSING=
			new OlapConfigurationErrorCode(PREFIX+"PROPERTY_IS_MISSING");

public static final OlapConfigurationErrorCode PROPERTY_TYPE_ERROR=
			new OlapConfigurationErrorCode(PREFIX+"PROPERTY_TYPE_ERROR");

public static final OlapConfigurationErrorCode PROPERTY_IS_DUPLICATED=
			new OlapConfigurationErrorCode(PREFIX+"PROPERTY_IS_DUPLICATED");

public static final OlapConfigurationErrorCode COMPONENT_IS_MISSING=
			new OlapConfigurationErrorCode(PREFIX+"COMPONENT_IS_MISSING");

/**
 * The field name already starts with CONFIGURATION_, but the suffix leaves it out, so the key is
 * CONFIGURATION_DUPLICATED_FILTER with no doubled prefix. The four CONFIGURATION_FILE_PROPERTY_
 * codes below follow the same rule.
 */
public static final OlapConfigurationErrorCode CONFIGURATION_DUPLICATED_FILTER=
			new OlapConfigurationErrorCode(PREFIX+"DUPLICATED_FILTER");

public static final OlapConfigurationErrorCode CONFIGURATION_FILE_PROPERTY_MISSING=
			new OlapConfigurationErrorCode(PREFIX+"FILE_PROPERTY_MISSING");

public static final OlapConfigurationErrorCode CONFIGURATION_FILE_PROPERTY_NOT_EXISTING=
			new OlapConfigurationErrorCode(PREFIX+"FILE_PROPERTY_NOT_EXISTING");

public static final OlapConfigurationErrorCode CONFIGURATION_FILE_PROPERTY_NOT_DIRECTORY=
			new OlapConfigurationErrorCode(PREFIX+"FILE_PROPERTY_NOT_DIRECTORY");

public static final OlapConfigurationErrorCode CONFIGURATION_FILE_PROPERTY_NOT_ABSOLUTE=
			new OlapConfigurationErrorCode(PREFIX+"FILE_PROPERTY_NOT_ABSOLUTE");

public static final OlapConfigurationErrorCode INVALID_DIRECTORY=
			new OlapConfigurationErrorCode(PREFIX+"INVALID_DIRECTORY");

/**
 * Field name and key differ here: the key is CONFIGURATION_XMLA_NOT_ACTIVATED. Bundle lookups use
 * the key, not the field name.
 */
public static final OlapConfigurationErrorCode XMLA_SERVER_NOT_ACTIVATED=
			new OlapConfigurationErrorCode(PREFIX+"XMLA_NOT_ACTIVATED");

public static final OlapConfigurationErrorCode REP_FUNCTION_ALREADY_IN_REPOSITORY=
			new OlapConfigurationErrorCode(PREFIX+"REP_FUNCTION_ALREADY_IN_REPOSITORY");

public static final OlapConfigurationErrorCode REP_INTERNAL_ERROR=
			new OlapConfigurationErrorCode(PREFIX+"REP_INTERNAL_ERROR");

/**
 * Key suffix REP_EMPTY_FUNCTION_NAME drops the MDX part of the field name.
 */
public static final OlapConfigurationErrorCode REP_EMPTY_MDX_FUNCTION_NAME=
			new OlapConfigurationErrorCode(PREFIX+"REP_EMPTY_FUNCTION_NAME");

public static final OlapConfigurationErrorCode INVALID_JAVA_CLASS_NAME=
			new OlapConfigurationErrorCode(PREFIX+"INVALID_JAVA_CLASS_NAME");

public static final OlapConfigurationErrorCode MISSING_INIT_METHOD=
			new OlapConfigurationErrorCode(PREFIX+"MISSING_INIT_METHOD");

public static final OlapConfigurationErrorCode INIT_METHOD_ERROR=
			new OlapConfigurationErrorCode(PREFIX+"INIT_METHOD_ERROR");

/**
 * Key suffix is only CLASS_NOT_EXTENDING.
 */
public static final OlapConfigurationErrorCode CLASS_NOT_EXTENDING_OTHER_CLASS=
			new OlapConfigurationErrorCode(PREFIX+"CLASS_NOT_EXTENDING");

public static final OlapConfigurationErrorCode CLASS_FAILED_ON_EMPTY_CONSTRUCTOR=
			new OlapConfigurationErrorCode(PREFIX+"CLASS_FAILED_ON_EMPTY_CONSTRUCTOR");

public static final OlapConfigurationErrorCode CLASS_CONSTRUCTOR_ILLEGAL_ACCESS=
			new OlapConfigurationErrorCode(PREFIX+"CLASS_CONSTRUCTOR_ILLEGAL_ACCESS");

public static final OlapConfigurationErrorCode MISSING_DEFAULT_UI_PROPERTY_TYPE=
			new OlapConfigurationErrorCode(PREFIX+"MISSING_DEFAULT_UI_PROPERTY_TYPE");

public static final OlapConfigurationErrorCode CD_PROPERTY_ILLEGAL_ACCESS=
			new OlapConfigurationErrorCode(PREFIX+"CD_PROPERTY_ILLEGAL_ACCESS");

/**
 * Key suffix is MONITORING_WRONG_CLASS, while the next code's suffix keeps BIG_BROTHER in full.
 */
public static final OlapConfigurationErrorCode BIG_BROTHER_WRONG_CLASS=
			new OlapConfigurationErrorCode(PREFIX+"MONITORING_WRONG_CLASS");

public static final OlapConfigurationErrorCode BIG_BROTHER_DUPLICATED_CUBE_REPORTER=
			new OlapConfigurationErrorCode(PREFIX+"BIG_BROTHER_DUPLICATED_CUBE_REPORTER");

/**
 * AI_MODEL_MISSING and AI_MODEL_MULTIPLE use their field names as suffixes.
 */
public static final OlapConfigurationErrorCode AI_MODEL_MISSING=
			new OlapConfigurationErrorCode(PREFIX+"AI_MODEL_MISSING");

public static final OlapConfigurationErrorCode AI_MODEL_MULTIPLE=
			new OlapConfigurationErrorCode(PREFIX+"AI_MODEL_MULTIPLE");

/*----------------------------------------------------------------------------*/
private static final long serialVersionUID=-4060251146753017387L;

/**
 * The annotation marks the argument as a key of the resource bundle
 * rallemex.dorvefen.configuration.OlapConfigurationErrorCode. A new constant's full prefixed key
 * therefore belongs in that bundle, and the string is passed on to CdErrorCode unchanged.
 */
protected OlapConfigurationErrorCode(@PropertyKey(resourceBundle="rallemex.dorvefen.configuration.OlapConfigurationErrorCode") String code){
	super(code);
	}

/*----------------------------------------------------------------------------*/
}
