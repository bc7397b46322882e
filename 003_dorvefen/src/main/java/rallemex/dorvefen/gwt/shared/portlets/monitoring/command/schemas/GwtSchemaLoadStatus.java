package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

/**
 * Status of a schema after a life-cycle command (load, reload, unload, ...).
 */
public enum GwtSchemaLoadStatus {
  /**
   * Plain loads and incremental loads report separate statuses.
   */
  LOADED,
  UNLOADED,
  LOAD_ERROR,
  INCREMENTAL_LOADED,
  INCREMENTAL_LOAD_ERROR,
  INCREMENTAL_LOAD_DEACTIVATED
}
