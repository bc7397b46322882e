/*
 * Wraps one raw string setting read from an XML value attribute and converts it on demand to a
 * boolean, an int, a list of ints or a File. The validateAs methods first replace the stored text
 * with the result of CdConfigurationUtils.substVars and then try the matching conversion. A
 * runtime failure becomes OlapConfigurationException with PROPERTY_TYPE_ERROR and the expected
 * type name.
 */
package rallemex.dorvefen.server.configuration;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "dorveFenProperty")
public class DorveFenServerProperty {

	@XmlAttribute(name = "value", required = true)
	private String value;
	
	public DorveFenServerProperty() {
	}
	
	public DorveFenServerProperty(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}

	/**
	 * Mutates value in place, so the as methods see the substituted text afterwards; a null value
	 * is passed as an empty string.
	 */
	private void preValidateForSystemProperty() {
		value = CdConfigurationUtils.substVars(value == null ? "" : value);
	}
	
	public void validateAsBoolean(String name) throws OlapConfigurationException {
		preValidateForSystemProperty();
		try {
			asBoolean();
		} catch (RuntimeException ex) {
			throw new OlapConfigurationException(ex, OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR, new Serializable[]{name, "boolean", ex.getMessage()});
		}
	}

	public void validateAsInteger(String name) throws OlapConfigurationException {
		preValidateForSystemProperty();
		try {
			asInteger();
		} catch (RuntimeException ex) {
			throw new OlapConfigurationException(ex, OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR, new Serializable[]{name, "integer", ex.getMessage()});
		}
	}

	public void validateAsIntegers(String name) throws OlapConfigurationException {
		preValidateForSystemProperty();
		try {
			asIntegers();
		} catch (RuntimeException ex) {
			throw new OlapConfigurationException(ex, OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR, new Serializable[]{name, "integers", ex.getMessage()});
		}
	}

	public void validateAsFileSystemRoot(String name) throws OlapConfigurationException {
		preValidateForSystemProperty();
		// An empty root is allowed. Otherwise the path must exist, be a directory and be absolute,
		// checked in that order, so a relative path to an existing directory fails only on the
		// last check.
		if (CdStringUtils.isEmpty(value)) { // not mandatory
			return;
		}
		File path = new File(value);
		if(!path.exists()) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.CONFIGURATION_FILE_PROPERTY_NOT_EXISTING, new Serializable[]{name, value});
		}
		if(!path.isDirectory()) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.CONFIGURATION_FILE_PROPERTY_NOT_DIRECTORY, new Serializable[]{name, value});
		}
		if(!path.isAbsolute()) {
			throw new OlapConfigurationException(OlapConfigurationErrorCode.CONFIGURATION_FILE_PROPERTY_NOT_ABSOLUTE, new Serializable[]{name, value});
		}
	}

	public File asDirectory() {
		return new File(value);
	}

	public boolean asBoolean() {
		// Case-insensitive. Any other text, including null or "1", reads as false without
		// throwing.
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
	}

	public int asInteger() {
		// Throws NumberFormatException for null, surrounding spaces or values outside int range.
		return Integer.parseInt(value);
	}

	public List<Integer> asIntegers() {
		List<Integer> sizes = new ArrayList<>();
		// Pieces are trimmed before parsing and empty pieces are skipped, so "5, 10,,20" gives [5,
		// 10, 20].
		String[] vs = value.split(",");
		if (vs != null) {
			for (String v : vs) {
				if (CdStringUtils.isNotEmpty(v)) {
					sizes.add(Integer.parseInt(v.trim()));
				}
			}
		}
		return sizes;
	}

	public String asString() {
		return value;
	}
	
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
