package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.ux.common.query.UxQueryParserException;

import java.util.List;

/**
 * Unique name of a hierarchy (dimension, hierarchy names) followed by its uuid, e.g. "[Geography].[Geography]:uuid".
 */
public class UxBuilderHierarchyUniqueName extends UxBuilderUniqueName {

	public UxBuilderHierarchyUniqueName(String uuid, List<String> parts) {
		super(uuid, parts);
	}

	/**
	 * Both the uuid and the name parts are parsed from the same parameter value. Parse failures
	 * surface as UxQueryParserException.
	 */
	public static UxBuilderHierarchyUniqueName createFromUrlParam(String param, String value) throws UxQueryParserException {
		return new UxBuilderHierarchyUniqueName(createUuidFromUrlParam(param, value), createPartsFromUrlParam(param, value));
	}

	public String getDimensionName() {
		// Parts are ordered dimension, then hierarchy, so index 0 is the dimension name.
		return getPart(0);
	}

	public String getHierarchyName() {
		return getPart(1);
	}
}
