package rallemex.dorvefen.ux.common.filter;

import rallemex.dorvefen.ux.UxSerializable;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * A filter the client can apply on a table: its name, caption, optional enum choices and how the
 * filtered value is read from a row.
 */
@SuppressWarnings("unused")
public class UxFilterMeta<ROW> implements UxSerializable {

    private final String name;
    private final String caption;
    @Nullable
    private final UxEnumFilterType type;
    /**
     * Marked transient: Gson skips transient fields by default, so the extractor is never
     * serialized.
     */
    private final transient Function<ROW, ?> extractor;

    public UxFilterMeta(String name, String caption, Function<ROW, ?> extractor) {
        this(name, caption, null, extractor);
    }

    public UxFilterMeta(String name, String caption, @Nullable UxEnumFilterType type, Function<ROW, ?> extractor) {
        this.name = name;
        this.caption = caption;
        this.type = type;
        this.extractor = extractor;
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    @Nullable
    public UxEnumFilterType getType() {
        return type;
    }

    @Nullable
    public Object extractValue(ROW row) {
        return extractor.apply(row);
    }

    /**
     * Enum values are compared by name; other values by their text.
     */
    public boolean isAccepting(ROW row, UxFilterValue filter) {
        Object value = extractValue(row);
        // Enums compare by name(), not toString(), and the comparison is case-sensitive. A row
        // whose value is null never matches a filter from UxFilterValue.create, whose value is
        // never null.
        String text = value instanceof Enum<?> e ? e.name() : value != null ? value.toString() : null;
        return Objects.equals(text, filter.getValue());
    }
}
