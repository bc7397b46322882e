package rallemex.dorvefen.olap.goodies.incrload;

/**
 * Phase of a load: a full load, or the two steps of an incremental one (the schema is built
 * again, then the new data is loaded).
 */
public enum IncrLoadPhase {
	/**
	 * The initial phase of IncrLoadSavePoints; save points are created only in it.
	 */
	FULL_LOAD,
	BUILDING_SCHEMA,
	LOADING_DATA
}
