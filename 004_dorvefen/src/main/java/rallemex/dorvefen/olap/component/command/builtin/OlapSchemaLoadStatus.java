package rallemex.dorvefen.olap.component.command.builtin;

/**
 * State of the schema after a life-cycle command. An unload returns UNLOADED even when nothing was
 * loaded.
 */
public enum OlapSchemaLoadStatus {
	LOADED,
	UNLOADED
}
