package rallemex.dorvefen.ux.common.table;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.filter.UxFilterValue;
import rallemex.dorvefen.ux.common.reply.UxApi;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Sorting, paging, search and filter options of a table, as sent by the client and as echoed back.
 */
@SuppressWarnings("unused")
public class UxTableOptions implements UxSerializable {

    /**
     * Set from the server properties at startup.
     */
    public static int UX_DEFAULT_PAGE_SIZE = 10;
    /**
     * Arrays.asList gives a fixed-size list: it can be replaced, but not grown or shrunk.
     */
    public static List<Integer> UX_DEFAULT_PAGE_SIZES = Arrays.asList(5, 10, 20, 30, 40, 50);

    /**
     * Every option is nullable: null means the client did not send it, and extendWithMissings then
     * takes the default.
     */
    @Nullable private final String orderBy;
    @Nullable private final UxTableSortType order;
    @Nullable private final Integer page;
    @Nullable private final Integer pageSize;
    @Nullable private final Integer totalRowCount;
    @Nullable private final String searchText;
    @Nullable private final List<UxFilterValue> filter;

    private UxTableOptions(@Nullable String orderBy, @Nullable UxTableSortType order, @Nullable Integer page, @Nullable Integer pageSize,
                           @Nullable Integer totalRowCount, @Nullable String searchText, @Nullable List<UxFilterValue> filter) {
        this.orderBy = orderBy;
        this.order = order;
        this.page = page;
        this.pageSize = pageSize;
        this.totalRowCount = totalRowCount;
        this.searchText = searchText;
        this.filter = filter;
    }

    /**
     * With every option null, using this as defaults leaves every unsent option null.
     */
    public static UxTableOptions create() {
        return new UxTableOptions(null, null, null, null, null, null, null);
    }

    public static UxTableOptions create(String orderBy, UxTableSortType order) {
        return new UxTableOptions(orderBy, order, null, null, null, null, null);
    }

    public static UxTableOptions create(@Nullable String orderBy, @Nullable UxTableSortType order, @Nullable Integer page, @Nullable Integer pageSize,
                                        @Nullable Integer totalRowCount, @Nullable String searchText, @Nullable List<UxFilterValue> filter) {
        return new UxTableOptions(orderBy, order, page, pageSize, totalRowCount, searchText, filter);
    }

    /**
     * The REST API is not paginated: the whole table is returned as one page.
     */
    public static UxTableOptions createForFirstPageWithDefaults(UxApi api, String orderBy, UxTableSortType order, int totalRowCount) {
        // totalRowCount is set on both paths; only page and page size stay null here.
        if (api == UxApi.REST) {
            return new UxTableOptions(orderBy, order, null, null, totalRowCount, null, null);
        }
        // The first page is page 0. The page size is read from UX_DEFAULT_PAGE_SIZE at call time,
        // so a value set at startup applies.
        return new UxTableOptions(orderBy, order, 0, UX_DEFAULT_PAGE_SIZE, totalRowCount, null, null);
    }

    /**
     * Every option the client did not send is taken from the defaults.
     */
    public static UxTableOptions extendWithMissings(@Nullable UxTableOptions options, UxTableOptions defaults) {
        if (options == null) {
            // The defaults object itself is returned, not a copy.
            return defaults;
        }
        // Only null is replaced: an empty search text or an empty filter list from the client is
        // kept, not swapped for the default.
        return new UxTableOptions(
            options.orderBy != null ? options.orderBy : defaults.orderBy,
            options.order != null ? options.order : defaults.order,
            options.page != null ? options.page : defaults.page,
            options.pageSize != null ? options.pageSize : defaults.pageSize,
            options.totalRowCount != null ? options.totalRowCount : defaults.totalRowCount,
            options.searchText != null ? options.searchText : defaults.searchText,
            options.filter != null ? options.filter : defaults.filter);
    }

    @Nullable
    public String getOrderBy() {
        return orderBy;
    }

    @Nullable
    public UxTableSortType getOrder() {
        return order;
    }

    @Nullable
    public Integer getPage() {
        return page;
    }

    @Nullable
    public Integer getPageSize() {
        return pageSize;
    }

    @Nullable
    public String getSearchText() {
        return searchText;
    }

    @Nullable
    public List<UxFilterValue> getFilter() {
        return filter;
    }
}
