/*
 * Turns a list of script statement results into a tidy table with one row per result and three
 * columns: the error flag, the type and the details. serializeAsJson wraps serializeTable in a
 * serialized resource. serializeTable writes a root object holding the header fields and an empty
 * query object. When there is at least one result, it also writes the columns built by
 * serializeColumns and serializeColumn.
 */
package rallemex.dorvefen.server.gvi.request.executemdx;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.tidy.OlapResSerializableTidyTable;
import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.tidytable.drillthrough.MdxDrillthroughTidyTableColumn;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviScriptInfos extends OlapResSerializableTidyTable {
	/**
	 * The position of each identifier is the cc index that serializeColumn switches on, so this
	 * order must match cases 0, 1 and 2.
	 */
	private static final List<String> identifiers = List.of("$ic3.error$", "$ic3.type$","$ic3.details$");

	private final List<OlapResStatementDataSet> results;

	public GviScriptInfos(List<OlapResStatementDataSet> results) {
		this.results = results;
	}

	public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext context) throws IOException {
		return OlapSerializedTidyResourceFactory.create(OlapSerializedTidyResourceFactory.Prefix.mdx, context, out -> {
			var w = new JsonWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
			// Lenient mode and special floating-point serialization let NaN and infinite values be
			// written instead of raising an error.
			var gsonB = new GsonBuilder(); w.setLenient(true);
			gsonB.serializeSpecialFloatingPointValues();
			var gson = gsonB.create();
			// The limit of 10000 is only written to the header. Every result is still emitted, and
			// the reached flag is fixed to false.
			serializeTable(w, gson, context, true, 10000, false, null);
			// Closing flushes the buffered writer; without it the end of the JSON could stay in
			// the buffer.
			w.close();
		});
	}

	public void serializeTable(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json, int tidyMaxRowCount, boolean tidyMaxRowCountReached, @Nullable OlapResultStoreInformation info) throws IOException {
		final var rowCount = results.size();

		w.beginObject(); // root

		serialize(w, "classID", TidyTableClassID.MDX_DRILLTHROUGH_TABLE.name());
		serialize(w, "rowCount", rowCount);
		serialize(w, "tidyMaxRowCount", tidyMaxRowCount);
		serialize(w, "tidyMaxRowCountReached", tidyMaxRowCountReached);

		serializeQuery(w, context);

		// With no results the columns key is left out entirely, so rowCount 0 yields only the
		// header fields and the empty query object.
		if (rowCount > 0) {
			serializeColumns(w, g, context, json);
		}

		w.endObject(); // root
	}

	protected void serializeQuery(JsonWriter w, OlapEngineRequestContext context) throws IOException {
		w.name("query");
		w.beginObject();
		w.endObject();
	}

	private void serializeColumns(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json) throws IOException {
		w.name("columns");
		w.beginArray();

		for (int cc = 0; cc < identifiers.size(); cc++) {
			serializeColumn(w, g, context, json, cc);
		}

		w.endArray();
	}

	// cc selects which column to fill: error flag, type or details of each script result
	private void serializeColumn(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json, int cc) throws IOException {
		var babylonService = context.getBabylonService();
		var column = new MdxDrillthroughTidyTableColumn(identifiers.get(cc));

		for (var res: results) {
			final var info = res.asScriptResultInfo(babylonService);

			switch (cc) {
				case 0 -> {
					var error = res.isError();
					column.addScalarEntity(OlapBooleanEntity.value(error));
				}

				case 1 -> {
					var type = info.getType();
					column.addScalarEntity(new OlapStringEntity(type));
				}

				case 2 -> {
					var details = info.getDetails();
					column.addScalarEntity(new OlapStringEntity(details));
				}
			}
		}

		// The column is typed, compacted and frozen before setNaN and serialization. For two
		// results where only the second failed, column 0 holds false and then true.
		column.inferType();
		column.compact();
		column.freeze();
		if (json) column.setNaN();
		final var cellsJ = g.toJson(column);
		// Gson turns the column into a string that is inserted as raw JSON, so it becomes one
		// element of the columns array.
		w.jsonValue(cellsJ);
	}

}
