package rallemex.dorvefen.tidytable.sql;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.tidy.OlapResSerializableTidyTable;
import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * A JDBC query entity return data in a table (rows and columns).
 * This class contains the rows and columns returned by the SQL query and each column contains only one type of element (long, double, String, date, boolean ...)
 */
@SuppressWarnings("unused")
public class SqlTidyTable extends OlapResSerializableTidyTable {

    private final TidyTableClassID classID = TidyTableClassID.SQL_TABLE;

    private final List<SqlTidyTableColumn> columns;

    /**
     * The ACTUAL row count
     */
    private final int rowCount;

    /**
     * If tidyMaxRowCountReached then contains the max number of rows to process
     */
    private final int tidyMaxRowCount;

    /**
     * True when result table has been truncated because it contained too many rows
     */
    private final boolean tidyMaxRowCountReached;

    /**
     * Builds an empty table with no cap and no truncation.
     */
    private SqlTidyTable() {
        this(Collections.emptyList(),0,Integer.MAX_VALUE,false);
    }

    private SqlTidyTable(List<SqlTidyTableColumn> columns, int rowCount, int maxRowCount, boolean maxRowCountReached) {
        this.columns = columns;
        this.rowCount = rowCount;
        this.tidyMaxRowCount = maxRowCount;
        this.tidyMaxRowCountReached = maxRowCountReached;
    }

    /**
     * Creates an empty result, for example when a query returns nothing. Columns are empty, so the
     * NaN step changes nothing.
     */
    public static SqlTidyTable create(boolean json) {
        SqlTidyTable table = new SqlTidyTable();

        if (json) {
            table.setNaN();
        }

        return table;
    }

    public static SqlTidyTable create(boolean json, List<SqlTidyTableColumn> columns, int rowCount, int maxRowCount, boolean maxRowCountReached) {
        SqlTidyTable table = new SqlTidyTable(columns, rowCount, maxRowCount, maxRowCountReached);

        if (json) {
            table.setNaN();
        }

        return table;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getMaxRowCount() {
        return tidyMaxRowCount;
    }

    public boolean isMaxRowCountReached() {
        return tidyMaxRowCountReached;
    }

    public List<SqlTidyTableColumn> getColumns() {
        return columns;
    }

    /**
     * When this object is used to generate JSON it makes sense to have NaN marker
     * rather than columns data spread on many lines by gson pretty-json.
     */
    private void setNaN() {
        for(SqlTidyTableColumn column : columns) {
            column.setNaN();
        }
    }

    /**
     * Serializes this table as JSON into a tidy resource.
     */
    public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext context, final boolean json) throws IOException {
        // The writer wraps the resource stream in UTF-8, and closing it also flushes and closes
        // that stream.
        final IOlapSerializedTidyResource resource = OlapSerializedTidyResourceFactory.create(OlapSerializedTidyResourceFactory.Prefix.sql, context, out -> {
            final JsonWriter w = new JsonWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
            final GsonBuilder gsonB = new GsonBuilder();

            // Lenient mode lets the writer accept NaN and infinite values, which strict JSON
            // rejects.
            w.setLenient(true);
            // Without this option, Gson throws when a column holds NaN or an infinite double.
            gsonB.serializeSpecialFloatingPointValues();
            final Gson gson = gsonB.create();

            serializeTable(w, gson, context, json);

            w.close();
        });

        return resource;
    }

    public void serializeTable(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json) throws IOException {
        w.beginObject();

        // The header fields are always written, even when there are no rows, so readers can still
        // see whether the table was truncated.
        serialize(w, "classID", TidyTableClassID.SQL_TABLE.name());
        serialize(w, "rowCount", rowCount);
        serialize(w, "tidyMaxRowCount", tidyMaxRowCount);
        serialize(w, "tidyMaxRowCountReached", tidyMaxRowCountReached);

        // With no rows, the columns key is left out entirely, even if column definitions exist.
        if (rowCount > 0) {
            // need header/rows
            serializeColumns(w, g, context, json);
        }

        w.endObject();
    }

    private void serializeColumns(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json) throws IOException {
        w.name("columns");
        w.beginArray();

        for (SqlTidyTableColumn column : columns) {
            // Cancellation is checked once per column, so a cancelled request stops between
            // columns, not partway through one.
            context.assertNotCancelling("materialized-tidy:create-columns");
            serializeColumn(w, g, context, json, column);
        }

        w.endArray();
    }

    private void serializeColumn(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json, SqlTidyTableColumn column) throws IOException {
        /*
         * Here we assume the JSON of a column is the aggregation of all the JSON of its cells!
         */
        final String cellsJ = g.toJson(column);

        w.jsonValue(cellsJ);
    }
}
