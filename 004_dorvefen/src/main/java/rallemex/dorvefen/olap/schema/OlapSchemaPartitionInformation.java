package rallemex.dorvefen.olap.schema;

/**
 * One partition of the facts of a cube, as listed for the management API.
 */
public class OlapSchemaPartitionInformation {

	public enum Kind {
		NONE,
		TABLE,
		LEVEL
	}

	private final String cube;
	private final String facts;
	private final String name;
	private final Kind kind;

	/**
	 * Every value is stored as given, with no null check. kind is one of NONE, TABLE or LEVEL.
	 */
	public OlapSchemaPartitionInformation(String cube, String facts, String name, Kind kind) {
		this.cube = cube;
		this.facts = facts;
		this.name = name;
		this.kind = kind;
	}

	public String getCube() {
		return cube;
	}

	public String getFacts() {
		return facts;
	}

	public String getName() {
		return name;
	}

	public Kind getKind() {
		return kind;
	}
}
