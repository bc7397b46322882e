package rallemex.dorvefen.olap.component.command.builtin;

/**
 * Outcome of a schema life-cycle command (load, reload, unload...).
 */
public class OlapSchemaLifeCycleStatus {

	private final String schema;
	private final OlapSchemaLoadStatus loadStatus;

	public OlapSchemaLifeCycleStatus(String schema, OlapSchemaLoadStatus loadStatus) {
		this.schema = schema;
		this.loadStatus = loadStatus;
	}

	/**
	 * Name of the schema the command targeted. An unload reports it even when the schema was not
	 * loaded.
	 */
	public String getSchema() {
		return schema;
	}

	public OlapSchemaLoadStatus getLoadStatus() {
		return loadStatus;
	}
}
