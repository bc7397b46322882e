package rallemex.dorvefen.ux.common.field;

import rallemex.dorvefen.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * Type and editing flags of a field.
 */
@SuppressWarnings("unused")
public class UxFieldMeta implements UxSerializable {

    private final UxFieldType type;
    private final boolean editable;
    private final boolean hidden;
    private final boolean mandatory;
    @Nullable
    private final UxFieldEditorMeta editor;

    /**
     * Gives a field without editor hints: editor stays null.
     */
    public UxFieldMeta(UxFieldType type, boolean editable, boolean hidden, boolean mandatory) {
        this(type, null, editable, hidden, mandatory);
    }

    /**
     * Note the argument order: editor comes between type and the three flags, unlike the field
     * declaration order.
     */
    public UxFieldMeta(UxFieldType type, @Nullable UxFieldEditorMeta editor, boolean editable, boolean hidden, boolean mandatory) {
        this.type = type;
        this.editor = editor;
        this.editable = editable;
        this.hidden = hidden;
        this.mandatory = mandatory;
    }

    public UxFieldType getType() {
        return type;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
