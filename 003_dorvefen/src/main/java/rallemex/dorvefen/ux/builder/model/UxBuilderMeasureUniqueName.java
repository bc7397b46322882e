package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.ux.common.query.UxQueryParserException;

import java.util.List;

/**
 * Unique name of a measure (cube, measure group, measure names) followed by its uuid, e.g. "[Sales].[Facts].[Amount]:uuid".
 */
public class UxBuilderMeasureUniqueName extends UxBuilderUniqueName {

	public UxBuilderMeasureUniqueName(String uuid, List<String> parts) {
		super(uuid, parts);
	}

	/**
	 * The uuid and the name parts both come from one value, e.g. "[Sales].[Facts].[Amount]:uuid".
	 */
	public static UxBuilderMeasureUniqueName createFromUrlParam(String param, String value) throws UxQueryParserException {
		return new UxBuilderMeasureUniqueName(createUuidFromUrlParam(param, value), createPartsFromUrlParam(param, value));
	}

	public String getCubeName() {
		return getPart(0);
	}

	public String getMeasureGroupName() {
		return getPart(1);
	}

	public String getMeasureName() {
		// Index 2 is the measure name, so a measure name has three parts.
		return getPart(2);
	}
}
