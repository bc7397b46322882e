package rallemex.dorvefen.olap.schema;

/**
 * When the data of a schema last changed and when it was last refreshed (ms since epoch).
 */
public class OlapSchemaDataUpdate {

	public final long schemaLastDataUpdateTimestamp;
	public final long schemaLastRefreshTimestamp;

	public OlapSchemaDataUpdate(long schemaLastDataUpdateTimestamp, long schemaLastRefreshTimestamp) {
		this.schemaLastDataUpdateTimestamp = schemaLastDataUpdateTimestamp;
		this.schemaLastRefreshTimestamp = schemaLastRefreshTimestamp;
	}
}
