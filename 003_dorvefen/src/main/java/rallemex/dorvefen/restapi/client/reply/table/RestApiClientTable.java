package rallemex.dorvefen.restapi.client.reply.table;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A table replied by the REST API (e.g. the loaded schemas): its columns and its rows.
 */
public class RestApiClientTable {

    public static class Column {
        private String name;
        private String caption;

        public String getName() {
            return name;
        }

        public String getCaption() {
            return caption != null ? caption : name;
        }
    }

    private List<Column> columns = new ArrayList<>();
    private List<List<Object>> rows = new ArrayList<>();

    public List<Column> getColumns() {
        return columns;
    }

    public List<List<Object>> getRows() {
        return rows;
    }

    public void prettyPrint(PrintStream out) {
        final StringBuilder header = new StringBuilder();
        for (Column column : columns) {
            header.append(column.getCaption()).append('\t');
        }
        out.println(header.toString().trim());
        for (List<Object> row : rows) {
            final StringBuilder line = new StringBuilder();
            for (Object cell : row) {
                line.append(cell).append('\t');
            }
            out.println(line.toString().trim());
        }
    }
}
