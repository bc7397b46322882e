package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.ux.common.query.UxQueryParserException;

import java.util.List;

/**
 * Unique name of a cube (cube name) followed by its uuid, e.g. "[Sales]:uuid".
 */
public class UxBuilderCubeUniqueName extends UxBuilderUniqueName {

	public UxBuilderCubeUniqueName(String uuid, List<String> parts) {
		super(uuid, parts);
	}

	public static UxBuilderCubeUniqueName createFromUrlParam(String param, String value) throws UxQueryParserException {
		return new UxBuilderCubeUniqueName(createUuidFromUrlParam(param, value), createPartsFromUrlParam(param, value));
	}

	/**
	 * The cube name is the first part of the unique name. The uuid is kept apart.
	 */
	public String getCubeName() {
		return getPart(0);
	}
}
