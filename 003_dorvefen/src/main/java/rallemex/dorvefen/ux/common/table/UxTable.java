package rallemex.dorvefen.ux.common.table;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A table reply: headers and rows. The rows are sorted and paginated according to the options; a
 * table without options keeps all its rows in their order.
 */
@SuppressWarnings("unused")
public class UxTable implements UxSerializable {

    @Nullable
    private final UxTableOptions options;
    private final UxTableHeaders headers;
    private final List<UxTableRow> rows;

    private UxTable(@Nullable UxTableOptions options, UxTableHeaders headers, List<UxTableRow> rows) {
        this.options = options;
        this.headers = headers;
        this.rows = rows;
    }

    public static UxTable create(@Nullable UxTableOptions options, UxTableHeaders headers, List<UxTableRow> rows) {
        // Without options the rows are kept as given: no sort, no pagination, no options echoed.
        if (options == null) {
            return new UxTable(null, headers, rows);
        }
        // Sorting happens before pagination so a page is a slice of the whole sorted list.
        List<UxTableRow> sorted = sort(options, headers, rows);
        Integer page = options.getPage();
        Integer pageSize = options.getPageSize();
        // Pagination needs both page and size, with a positive size; page is zero-based. With 25
        // rows and size 10, page 2 gives rows 20 to 24, and page 3 gives an empty page.
        if (page != null && pageSize != null && pageSize > 0) {
            int from = Math.min(page * pageSize, sorted.size());
            int to = Math.min(from + pageSize, sorted.size());
            // Copied because subList is only a view backed by the sorted list.
            sorted = new ArrayList<>(sorted.subList(from, to));
        }
        // The total is the row count before slicing, so the client can work out the number of
        // pages.
        UxTableOptions echoed = UxTableOptions.create(options.getOrderBy(), options.getOrder(), page, pageSize, rows.size(), options.getSearchText(), options.getFilter());
        return new UxTable(echoed, headers, sorted);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<UxTableRow> sort(UxTableOptions options, UxTableHeaders headers, List<UxTableRow> rows) {
        String orderBy = options.getOrderBy();
        // An absent or unknown orderBy keeps the input order and returns the input list itself.
        int column = orderBy != null ? headers.getIds().indexOf(orderBy) : -1;
        if (column == -1) {
            return rows;
        }
        Comparator<UxTableRow> comparator = (r1, r2) -> {
            // A row shorter than the sort column sorts as if its value were null.
            Object v1 = column < r1.getCells().size() ? r1.getCells().get(column).getValue() : null;
            Object v2 = column < r2.getCells().size() ? r2.getCells().get(column).getValue() : null;
            if (v1 == null || v2 == null) {
                // Nulls sort first in ascending order, and last once reversed for desc.
                return v1 == null ? (v2 == null ? 0 : -1) : 1;
            }
            // Natural order only when both values have exactly the same class; otherwise
            // case-insensitive text, where "10" sorts before "9".
            if (v1 instanceof Comparable c1 && v1.getClass() == v2.getClass()) {
                return c1.compareTo(v2);
            }
            return v1.toString().compareToIgnoreCase(v2.toString());
        };
        if (options.getOrder() == UxTableSortType.desc) {
            comparator = comparator.reversed();
        }
        // Copied so the caller's list is not reordered; List.sort is stable, so equal rows keep
        // their input order.
        List<UxTableRow> sorted = new ArrayList<>(rows);
        sorted.sort(comparator);
        return sorted;
    }

    public UxTableHeaders getHeaders() {
        return headers;
    }

    public List<UxTableRow> getRows() {
        return rows;
    }

    /**
     * The table as a CSV file (header captions, then the cell texts).
     */
    public UxFileWrapper asFileWrapper(UxQueryContext context) {
        // Uses this table's rows, so a paginated table exports only its current page.
        StringBuilder csv = new StringBuilder();
        appendCsvLine(csv, headers.getCaptions());
        for (UxTableRow row : rows) {
            List<String> texts = new ArrayList<>();
            for (UxTableCell cell : row.getCells()) {
                // Exports the displayed text, not the raw sort value.
                texts.add(cell.getText());
            }
            appendCsvLine(csv, texts);
        }
        return UxFileWrapper.forBinary("table.csv", csv.toString().getBytes(StandardCharsets.UTF_8), "text/csv");
    }

    private static void appendCsvLine(StringBuilder csv, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                csv.append(',');
            }
            String value = values.get(i);
            if (value != null) {
                // Non-null values are always quoted with inner quotes doubled, e.g. a"b becomes
                // "a""b"; null leaves an empty field.
                csv.append('"').append(value.replace("\"", "\"\"")).append('"');
            }
        }
        // CRLF line ends, as CSV (RFC 4180) expects.
        csv.append("\r\n");
    }
}
