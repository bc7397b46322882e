package rallemex.dorvefen.ux.common.table;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.filter.UxFilterMetas;

import org.jetbrains.annotations.Nullable;

/**
 * What the client may offer on a table: a search box and the filters.
 */
@SuppressWarnings("unused")
public class UxTableMeta implements UxSerializable {

    /**
     * Only read for the client; no getter exists in this class.
     */
    private final boolean searchable;
    @Nullable
    private final UxFilterMetas filters;

    /**
     * filters may be null for a table without filter metadata; searchable alone decides the search
     * box.
     */
    public UxTableMeta(boolean searchable, @Nullable UxFilterMetas filters) {
        this.searchable = searchable;
        this.filters = filters;
    }
}
