package rallemex.dorvefen.olap.schema.stats;

/**
 * The state of the statistics of a schema: UP_TO_DATE, OBSOLETE or NOT_AVAILABLE.
 */
public enum OlapSchemaStatsStatus {
	UP_TO_DATE,
	OBSOLETE,
	NOT_AVAILABLE
}
