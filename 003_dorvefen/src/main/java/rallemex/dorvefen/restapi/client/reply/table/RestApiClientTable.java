package rallemex.dorvefen.restapi.client.reply.table;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A table replied by the REST API (e.g. the loaded schemas), as the server writes it:
 * {tableMeta, table: {headers: {headers: [{id, caption}]}, rows: [{cells: [{text}]}]}}.
 */
public class RestApiClientTable {

    private static class Header {
        private String id;
        private String caption;
    }

    private static class Headers {
        private List<Header> headers = new ArrayList<>();
    }

    private static class Cell {
        private String text;
    }

    private static class Row {
        private List<Cell> cells = new ArrayList<>();
    }

    private static class Table {
        private Headers headers = new Headers();
        private List<Row> rows = new ArrayList<>();
    }

    /**
     * Field names must match the JSON members, because Gson fills these private fields by
     * reflection.
     */
    private Table table = new Table();

    /**
     * One line of captions, then one line a row, tab separated (a cell without text is empty).
     */
    public void prettyPrint(PrintStream out) {
        final List<String> captions = new ArrayList<>();
        for (Header header : table.headers.headers) {
            // A header without a caption falls back to its id. If the id is also null, String.join
            // prints the word null.
            captions.add(header.caption != null ? header.caption : header.id);
        }
        out.println(String.join("\t", captions));
        for (Row row : table.rows) {
            final List<String> texts = new ArrayList<>();
            for (Cell cell : row.cells) {
                // A missing text prints as an empty field, so each row keeps one tab-separated
                // field per cell.
                texts.add(cell.text != null ? cell.text : "");
            }
            out.println(String.join("\t", texts));
        }
    }
}
