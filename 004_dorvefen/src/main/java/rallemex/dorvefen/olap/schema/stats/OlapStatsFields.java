package rallemex.dorvefen.olap.schema.stats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of fields printed as a table: each column as wide as its widest field.
 */
public class OlapStatsFields {

    private final List<List<String>> rows = new ArrayList<>();

    /**
     * Arrays.asList is backed by the given array, so changes to that array show in the table.
     */
    public void addFields(String... fields) {
        rows.add(Arrays.asList(fields));
    }

    public void add(List<String> fields) {
        rows.add(fields);
    }

    @Override
    public String toString() {
        // First pass: a column is as wide as its longest field over all rows. Rows may differ in
        // size.
        List<Integer> widths = new ArrayList<>();
        for (List<String> row : rows) {
            for (int ii = 0; ii < row.size(); ii++) {
                int length = row.get(ii).length();
                if (ii >= widths.size()) {
                    widths.add(length);
                } else if (length > widths.get(ii)) {
                    widths.set(ii, length);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int rr = 0; rr < rows.size(); rr++) {
            List<String> row = rows.get(rr);
            if (rr > 0) {
                sb.append("\n");
            }
            for (int ii = 0; ii < row.size(); ii++) {
                String field = row.get(ii);
                if (ii > 0) {
                    sb.append(" | ");
                }
                sb.append(field);
                // The last field is not padded, so lines have no trailing spaces. e.g. widths 3
                // and 5 with row ("a", "bc") give "a   | bc".
                if (ii < row.size() - 1) {
                    sb.append(" ".repeat(widths.get(ii) - field.length()));
                }
            }
        }
        return sb.toString();
    }
}
