package rallemex.dorvefen.builder.datasource.json.base;

import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import com.google.gson.stream.JsonReader;

import java.util.function.Supplier;

/**
 * A table read from JSON documents: the rows are the objects found under the document root.
 */
public interface IOlapBuilderJsonDataTable<CONNECTION extends IOlapBuilderConnection> extends IOlapBuilderDataTableDef<CONNECTION> {

    /**
     * The path (field names) from the top of a document to the array of rows.
     */
    String[] getDocRoot();

    /**
     * Whether the field tells the document is an error (instead of data).
     */
    boolean tagMatchesError(String jsonFieldName);

    /**
     * The documents to read: the supplier gives a reader per document, then null.
     */
    Supplier<JsonReader> executeRequest(OlapRuntimeContext context, CONNECTION connection, int columnDiscoverRowsLimit);
}
