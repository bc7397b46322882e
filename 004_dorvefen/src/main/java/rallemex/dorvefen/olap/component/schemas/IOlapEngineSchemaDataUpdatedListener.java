package rallemex.dorvefen.olap.component.schemas;

/**
 * Told when new data is available in a schema (load, incremental load, write-back...).
 */
public interface IOlapEngineSchemaDataUpdatedListener {

	/**
	 * Only the schema name is passed. A runtime exception thrown here is logged and the other
	 * listeners are still told.
	 */
	void onSchemaDataUpdated(String schema);
}
