package rallemex.dorvefen.ux.common.field;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import org.jetbrains.annotations.Nullable;

/**
 * A named parameter of an action: caption and description are translated from the name.
 */
@SuppressWarnings("unused")
public class UxField implements UxSerializable {

    private final String name;
    private final String caption;
    @Nullable
    private final UxHelpText description;
    private final UxFieldMeta meta;
    private final UxFieldValue value;

    /**
     * Caption and description are translated once, here, using the field name as key, so renaming
     * a field changes both lookups. The description may be null.
     */
    public UxField(UxBabylonService babylon, String name, UxFieldMeta meta, UxFieldValue value) {
        this.name = name;
        this.caption = babylon.translate(name);
        this.description = babylon.translateModelPropertyDescription(name);
        this.meta = meta;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public UxFieldMeta getMeta() {
        return meta;
    }

    public UxFieldValue getValue() {
        return value;
    }
}
