package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

/**
 * How a gizmo (widget, theme, ...) definition is saved.
 */
public enum OlapDocsGizmoSaveMode {
    save,
    saveAs,
    rename;

    /**
     * The operation the save is checked against (a save of an existing gizmo is a save as).
     */
    public OlapDocsGizmoEntityOperation toOperation() {
        // save and saveAs both map to saveAs, so they are checked the same way.
        return this == rename ? OlapDocsGizmoEntityOperation.rename : OlapDocsGizmoEntityOperation.saveAs;
    }
}
