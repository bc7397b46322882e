package rallemex.dorvefen.ux.common.filter;

import rallemex.dorvefen.ux.UxSerializable;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The filters available on a table.
 */
@SuppressWarnings("unused")
public class UxFilterMetas implements UxSerializable {

    private final List<UxFilterMeta<?>> metas;

    /**
     * The filters of one kind of rows (the row type is inferred from the value extractors).
     */
    @SafeVarargs
    public <ROW> UxFilterMetas(UxFilterMeta<ROW>... metas) {
        // A fixed-size list view over the varargs array.
        this.metas = Arrays.asList(metas);
    }

    @Nullable
    public UxFilterMeta<?> getMeta(String name) {
        // Returns the first filter whose name matches exactly, case-sensitive, or null when none
        // does.
        for (UxFilterMeta<?> meta : metas) {
            if (meta.getName().equals(name)) {
                return meta;
            }
        }
        return null;
    }
}
