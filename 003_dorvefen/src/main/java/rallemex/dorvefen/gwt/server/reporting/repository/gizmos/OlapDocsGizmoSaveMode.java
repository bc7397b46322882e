package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

/**
 * How a gizmo (widget, theme, ...) definition is saved.
 */
public enum OlapDocsGizmoSaveMode {
    save,
    saveAs,
    rename
}
