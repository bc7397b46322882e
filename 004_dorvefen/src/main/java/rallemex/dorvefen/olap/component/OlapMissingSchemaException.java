package rallemex.dorvefen.olap.component;

/**
 * The schema asked for is not loaded, or not visible to the request.
 */
public class OlapMissingSchemaException extends Exception {

	private final String schemaName;

	public OlapMissingSchemaException(String schemaName) {
		super("missing schema [" + schemaName + "]");
		// Kept apart from the message so that callers get the name without parsing it.
		this.schemaName = schemaName;
	}

	public String getSchemaName() {
		return schemaName;
	}
}
