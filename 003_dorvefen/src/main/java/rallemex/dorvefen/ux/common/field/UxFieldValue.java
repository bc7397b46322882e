package rallemex.dorvefen.ux.common.field;

import rallemex.dorvefen.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * The (initial) value of a field; none when built without argument.
 */
@SuppressWarnings("unused")
public class UxFieldValue implements UxSerializable {

    @Nullable
    private final Object value;

    /**
     * Stores null, so the field starts without a value and getValue returns null.
     */
    public UxFieldValue() {
        this(null);
    }

    public UxFieldValue(@Nullable Object value) {
        this.value = value;
    }

    @Nullable
    public Object getValue() {
        return value;
    }
}
