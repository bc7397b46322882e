/*
 * Typed read access over a string map of report query parameters; the map reference is stored as
 * given.
 */
package rallemex.dorvefen.builder.model.impl.reportquery;

import rallemex.common.utils.CdStringUtils;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapReportQueryParameters {
	private final Map<String, String>	params;

	
	public OlapReportQueryParameters(Map<String, String> params) {
		this.params = params;
	}


	/**
	 * Throws a RuntimeException naming the parameter when CdStringUtils.isEmpty rejects the value.
	 */
	public String getParam(String param) {
		String value = getOptionalParam(param);
		if(CdStringUtils.isEmpty(value))
			throw new RuntimeException("missing parameter ["+param+"]");
		return value;
	}

	
	@Nullable
	public String getOptionalParam(String param) {
		return params.get(param);
	}

	@Nullable
	public Boolean getOptionalBooleanParam(String param) {
		// An absent key gives null, and only a case-insensitive "true" gives true, so "yes" or "1"
		// give false.
		String value = params.get(param);
		if(value==null)
			return null;
		return "true".equalsIgnoreCase(value);
	}

	@Nullable
	public Integer getOptionalIntegerParam(String param) {
		String value = params.get(param);
		if (value == null) {
			return null;
		}
		// For example "42" gives 42, while "4x" or an empty string throws a RuntimeException
		// wrapping the NumberFormatException.
		try {
			int iValue = Integer.parseInt(value);
			return iValue;
		} catch (NumberFormatException ex) {
			throw new RuntimeException("unexpected interger parameter [" + param + "] [" + value + "] : " + ex.getMessage(), ex);
		}
	}
	
}
