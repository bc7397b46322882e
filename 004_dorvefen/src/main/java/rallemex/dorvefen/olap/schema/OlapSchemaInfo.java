package rallemex.dorvefen.olap.schema;

import rallemex.dorvefen.olap.cube.OlapCubeInfo;

import java.util.List;

/**
 * A schema as seen by a user: its name and the cubes the user may access.
 */
public class OlapSchemaInfo {

	private final String name;
	private final List<OlapCubeInfo> cubes;

	/**
	 * The cubes list is kept as given, not copied: later changes the caller makes to it show
	 * through getCubes and hasNoCube.
	 */
	public OlapSchemaInfo(String name, List<OlapCubeInfo> cubes) {
		this.name = name;
		this.cubes = cubes;
	}

	public String getName() {
		return name;
	}

	public List<OlapCubeInfo> getCubes() {
		return cubes;
	}

	public boolean hasNoCube() {
		return cubes.isEmpty();
	}
}
