package rallemex.dorvefen.gson;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Discovers the columns of a JSON table: the rows are the objects of the array found under the
 * document root path (a single object is one row); each field is a column whose type comes from
 * the values of the first rows (conflicting types give STRING). Fields the error predicate matches
 * are not columns.
 */
public final class GsonTableColumnBuilder {

    private GsonTableColumnBuilder() {
    }

    /**
     * Type and array flag of one column, merged across rows. A null type means only nulls have
     * been seen so far.
     */
    private static final class Column {
        OlapBuilderInputType type;
        boolean array;

        Column(OlapBuilderInputType type, boolean array) {
            this.type = type;
            this.array = array;
        }

        void merge(OlapBuilderInputType other, boolean otherArray) {
            if (type == null) {
                type = other;
            } else if (other != null && other != type) {
                // Two numeric types widen to DOUBLE (LONG and DOUBLE give DOUBLE); any other
                // conflict gives STRING. A null in a later row keeps the type.
                type = (isNumeric(type) && isNumeric(other)) ? OlapBuilderInputType.DOUBLE : OlapBuilderInputType.STRING;
            }
            // Once any row holds an array, the column stays an array column.
            array |= otherArray;
        }
    }

    public static List<IOlapBuilderDataColumnDef> getColumns(JsonReader reader, String[] docRoot, Predicate<String> isError, int rowsLimit)
            throws IOException {
        // Insertion order keeps the columns in the order their fields are first met.
        final Map<String, Column> columns = new LinkedHashMap<>();
        // When the path is not found there is no row, and the result is empty.
        if (moveTo(reader, docRoot, 0)) {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                int rows = 0;
                // A rowsLimit of zero or less reads every row. Items that are not objects still
                // count toward the limit.
                while (reader.hasNext() && (rowsLimit <= 0 || rows < rowsLimit)) {
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        readRow(reader, isError, columns);
                    } else {
                        reader.skipValue();
                    }
                    rows++;
                }
            } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                readRow(reader, isError, columns);
            }
        }
        final List<IOlapBuilderDataColumnDef> result = new ArrayList<>();
        for (Map.Entry<String, Column> entry : columns.entrySet()) {
            final Column column = entry.getValue();
            // A column that held only nulls becomes a STRING column.
            final OlapBuilderInputType type = column.type != null ? column.type : OlapBuilderInputType.STRING;
            result.add(new OlapBuilderDataColumn(type, "", entry.getKey(), true, column.array));
        }
        return result;
    }

    /**
     * Moves the reader to the value at the path (field names of nested objects).
     */
    private static boolean moveTo(JsonReader reader, String[] path, int depth) throws IOException {
        // A null path, or a path read to its end, means the reader is already at the value.
        if (path == null || depth >= path.length) {
            return true;
        }
        // Only an object can hold the next field; an array or a scalar ends the search.
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            return false;
        }
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            // Field names are compared case-sensitively; the first match is followed.
            if (name.equals(path[depth])) {
                return moveTo(reader, path, depth + 1);
            }
            reader.skipValue();
        }
        // The reader is left inside the objects it entered; the caller reads nothing more.
        return false;
    }

    private static void readRow(JsonReader reader, Predicate<String> isError, Map<String, Column> columns) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            // A matched field is skipped whole in every row, so it never becomes a column.
            if (isError.test(name)) {
                reader.skipValue();
                continue;
            }
            boolean array = false;
            OlapBuilderInputType type;
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                array = true;
                // type stays null for an empty array or an array holding only nulls.
                type = null;
                reader.beginArray();
                while (reader.hasNext()) {
                    // Items that are arrays or objects count as STRING, because readScalar() skips
                    // them.
                    final OlapBuilderInputType itemType = readScalar(reader);
                    if (type == null) {
                        type = itemType;
                    } else if (itemType != null && itemType != type) {
                        // Item types merge the same way as types across rows.
                        type = (isNumeric(type) && isNumeric(itemType)) ? OlapBuilderInputType.DOUBLE : OlapBuilderInputType.STRING;
                    }
                }
                reader.endArray();
            } else {
                type = readScalar(reader);
            }
            final Column column = columns.get(name);
            if (column == null) {
                columns.put(name, new Column(type, array));
            } else {
                column.merge(type, array);
            }
        }
        reader.endObject();
    }

    /**
     * The type of the value read (null for null); nested objects and arrays are skipped as STRING.
     */
    private static OlapBuilderInputType readScalar(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case NULL:
                reader.nextNull();
                return null;
            case BOOLEAN:
                reader.nextBoolean();
                return OlapBuilderInputType.BOOLEAN;
            case NUMBER: {
                final String number = reader.nextString();
                // The lexical form decides: "1" gives LONG, while "1.0" and "1e3" give DOUBLE.
                return number.contains(".") || number.contains("e") || number.contains("E") ? OlapBuilderInputType.DOUBLE : OlapBuilderInputType.LONG;
            }
            case STRING:
                reader.nextString();
                return OlapBuilderInputType.STRING;
            default:
                // Arrays and objects reached here are skipped whole and count as STRING.
                reader.skipValue();
                return OlapBuilderInputType.STRING;
        }
    }

    private static boolean isNumeric(OlapBuilderInputType type) {
        return type == OlapBuilderInputType.LONG || type == OlapBuilderInputType.DOUBLE;
    }
}
