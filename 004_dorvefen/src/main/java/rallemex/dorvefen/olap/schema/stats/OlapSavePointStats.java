package rallemex.dorvefen.olap.schema.stats;

import static rallemex.dorvefen.olap.schema.stats.OlapSchemaStats.println;

/**
 * The save point of a table of an incremental load: where the next load starts from.
 */
public class OlapSavePointStats {

    private final String tableId;
    private final String value;

    public OlapSavePointStats(String tableId, String value) {
        this.tableId = tableId;
        this.value = value;
    }

    public String getTableId() {
        return tableId;
    }

    public String getValue() {
        return value;
    }

    /**
     * Writes one line: the indent, then "SP : ", the table id and the value, e.g. "SP : t1 42".
     */
    public void print(StringBuilder sb, String indent) {
        println(sb, indent + "SP : " + tableId + " " + value);
    }
}
