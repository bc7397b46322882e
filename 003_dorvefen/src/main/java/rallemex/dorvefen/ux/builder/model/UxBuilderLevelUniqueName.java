package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.ux.common.query.UxQueryParserException;

import java.util.List;

/**
 * Unique name of a level (dimension, hierarchy, level names) followed by its uuid, e.g. "[Geography].[Geography].[City]:uuid".
 */
public class UxBuilderLevelUniqueName extends UxBuilderUniqueName {

	public UxBuilderLevelUniqueName(String uuid, List<String> parts) {
		super(uuid, parts);
	}

	/**
	 * The uuid and the name parts both come from one value, e.g.
	 * "[Geography].[Geography].[City]:uuid".
	 */
	public static UxBuilderLevelUniqueName createFromUrlParam(String param, String value) throws UxQueryParserException {
		return new UxBuilderLevelUniqueName(createUuidFromUrlParam(param, value), createPartsFromUrlParam(param, value));
	}

	public String getDimensionName() {
		return getPart(0);
	}

	public String getHierarchyName() {
		return getPart(1);
	}

	public String getLevelName() {
		// Index 2 is the level name, so a level name has three parts.
		return getPart(2);
	}
}
