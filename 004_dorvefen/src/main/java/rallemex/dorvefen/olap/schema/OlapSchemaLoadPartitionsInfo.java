package rallemex.dorvefen.olap.schema;

import java.util.List;

/**
 * The partitions of a measure group that have just been loaded into the schema.
 */
public class OlapSchemaLoadPartitionsInfo {

	private final String cube;
	private final String measureGroup;
	private final List<String> partitions;

	/**
	 * The partitions list is kept as given, not copied. It names partitions of that measure group
	 * of that cube.
	 */
	public OlapSchemaLoadPartitionsInfo(String cube, String measureGroup, List<String> partitions) {
		this.cube = cube;
		this.measureGroup = measureGroup;
		this.partitions = partitions;
	}

	public String getCube() {
		return cube;
	}

	public String getMeasureGroup() {
		return measureGroup;
	}

	public List<String> getPartitions() {
		return partitions;
	}
}
