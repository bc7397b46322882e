package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.ux.common.query.UxQueryParserException;

import java.util.List;

/**
 * Unique name of a dimension (dimension name) followed by its uuid, e.g. "[Geography]:uuid".
 */
public class UxBuilderDimensionUniqueName extends UxBuilderUniqueName {

	public UxBuilderDimensionUniqueName(String uuid, List<String> parts) {
		super(uuid, parts);
	}

	public static UxBuilderDimensionUniqueName createFromUrlParam(String param, String value) throws UxQueryParserException {
		return new UxBuilderDimensionUniqueName(createUuidFromUrlParam(param, value), createPartsFromUrlParam(param, value));
	}

	/**
	 * The dimension name is the first part of the unique name. The uuid is kept apart.
	 */
	public String getDimensionName() {
		return getPart(0);
	}
}
