package rallemex.dorvefen.olap.component.schemas;

/**
 * Permit to load a schema, given back once the load is over.
 */
public class OlapSchemaLoadingToken {

	private final String schema;
	/**
	 * Volatile so a release made on one thread is seen by other threads polling released().
	 */
	private volatile boolean released;

	public OlapSchemaLoadingToken(String schema) {
		this.schema = schema;
	}

	public String getSchema() {
		return schema;
	}

	public boolean released() {
		return released;
	}

	public void release() {
		released = true;
	}
}
