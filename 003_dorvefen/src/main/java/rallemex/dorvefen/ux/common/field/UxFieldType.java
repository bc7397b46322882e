package rallemex.dorvefen.ux.common.field;

import rallemex.dorvefen.ux.UxSerializable;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Type of a field: its name and, for enumerations, the choices (value to caption).
 */
@SuppressWarnings("unused")
public class UxFieldType implements UxSerializable {

    private final String name;
    @Nullable
    private final Map<String, String> choices;

    public UxFieldType(String name) {
        this(name, null);
    }

    /**
     * choices is null for plain types such as STRING. getChoices hands back this same map, so
     * changes made to it show in the type.
     */
    public UxFieldType(String name, @Nullable Map<String, String> choices) {
        this.name = name;
        this.choices = choices;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Map<String, String> getChoices() {
        return choices;
    }
}
