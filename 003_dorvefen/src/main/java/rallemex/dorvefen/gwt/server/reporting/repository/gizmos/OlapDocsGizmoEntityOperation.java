package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

/**
 * The operations on the gizmo entities (and their folders) of the docs repository.
 */
public enum OlapDocsGizmoEntityOperation {
    /**
     * Also used for plain saves (see OlapDocsGizmoSaveMode.toOperation).
     */
    saveAs,
    rename,
    move,
    moveFolder,
    createFolder,
    delete,
    deleteFolder
}
