package rallemex.dorvefen.ux.common.field;

import rallemex.dorvefen.ux.UxSerializable;

/**
 * Editor hints of a field, e.g. a text shown with a preview of a few lines.
 */
@SuppressWarnings("unused")
public class UxFieldEditorMeta implements UxSerializable {

    private final boolean preview;
    private final int rows;

    /**
     * Private: createForPreview is the only factory, so preview is always true and rows is
     * whatever the caller passes.
     */
    private UxFieldEditorMeta(boolean preview, int rows) {
        this.preview = preview;
        this.rows = rows;
    }

    public static UxFieldEditorMeta createForPreview(int rows) {
        return new UxFieldEditorMeta(true, rows);
    }
}
