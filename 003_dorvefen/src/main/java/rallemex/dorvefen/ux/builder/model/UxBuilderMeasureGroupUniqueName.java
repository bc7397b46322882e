package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.ux.common.query.UxQueryParserException;

import java.util.List;

/**
 * Unique name of a measure group (cube, measure group names) followed by its uuid, e.g. "[Sales].[Facts]:uuid".
 */
public class UxBuilderMeasureGroupUniqueName extends UxBuilderUniqueName {

	public UxBuilderMeasureGroupUniqueName(String uuid, List<String> parts) {
		super(uuid, parts);
	}

	/**
	 * The uuid and the name parts both come from the same value. Parse failures surface as
	 * UxQueryParserException.
	 */
	public static UxBuilderMeasureGroupUniqueName createFromUrlParam(String param, String value) throws UxQueryParserException {
		return new UxBuilderMeasureGroupUniqueName(createUuidFromUrlParam(param, value), createPartsFromUrlParam(param, value));
	}

	public String getCubeName() {
		// Parts are ordered cube, then measure group, so index 0 is the cube name.
		return getPart(0);
	}

	public String getMeasureGroupName() {
		return getPart(1);
	}
}
