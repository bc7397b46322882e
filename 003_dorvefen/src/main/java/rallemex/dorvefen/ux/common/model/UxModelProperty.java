package rallemex.dorvefen.ux.common.model;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxHelpText;

import org.jetbrains.annotations.Nullable;

/**
 * Editor description of one property of a model type.
 */
@SuppressWarnings("unused")
public class UxModelProperty implements UxSerializable {

    /**
     * Also the key of this property's value in the model's values map.
     */
    private final String name;
    private final String group;
    private final String caption;
    @Nullable private final UxHelpText description;
    private final UxFieldMeta meta;
    /**
     * Null when the property offers no list of possible values.
     */
    @Nullable private final UxAction completion;
    private final boolean visible;
    /**
     * False for a computed value that is shown but never read back from the client.
     */
    private final transient boolean sentBack;

    /**
     * sentBack is transient, so serializers that honour that modifier leave it out. It is only
     * used on the server.
     */
    public UxModelProperty(String name, String group, String caption, @Nullable UxHelpText description, UxFieldMeta meta,
                           @Nullable UxAction completion, boolean visible, boolean sentBack) {
        this.name = name;
        this.group = group;
        this.caption = caption;
        this.description = description;
        this.meta = meta;
        this.completion = completion;
        this.visible = visible;
        this.sentBack = sentBack;
    }

    public String getName() {
        return name;
    }

    public UxFieldMeta getMeta() {
        return meta;
    }
}
