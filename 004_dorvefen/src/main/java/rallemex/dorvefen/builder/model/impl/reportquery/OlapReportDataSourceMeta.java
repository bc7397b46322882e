/*
 * Describes one report data source type for JSON output: its type code, display caption and the
 * queries it offers, which write serializes in that order.
 */
package rallemex.dorvefen.builder.model.impl.reportquery;

import rallemex.common.gvi.json.serializer.JsonWriteable;
import rallemex.common.gvi.json.serializer.JsonWriter;

import java.util.ArrayList;
import java.util.List;

public class OlapReportDataSourceMeta implements JsonWriteable {
	private final String					type;
	private final String					typeCaption;
	private final List<OlapReportQueryMeta>	queries;

	
	/**
	 * Creates its own mutable list holding the single query, so addQuery can extend it.
	 */
	public OlapReportDataSourceMeta(String type, String typeCaption, OlapReportQueryMeta query) {
		this.type = type;
		this.typeCaption = typeCaption;
		queries = new ArrayList<OlapReportQueryMeta>();
		queries.add(query);
	}
	
	
	/**
	 * Keeps the caller's list itself, so addQuery and getQueries share it with the caller, and an
	 * unmodifiable list makes addQuery throw.
	 */
	public OlapReportDataSourceMeta(String type, String typeCaption, List<OlapReportQueryMeta> queries) {
		this.type = type;
		this.typeCaption = typeCaption;
		this.queries = queries;
	}


	public void addQuery(OlapReportQueryMeta query) {
		queries.add(query);
	}

	
	public String getType() {
		return type;
	}


	public String getTypeCaption() {
		return typeCaption;
	}


	public List<OlapReportQueryMeta> getQueries() {
		return queries;
	}


	@Override
	public void write(JsonWriter writer) {
		// Separators between members are written explicitly, so a new member needs its own
		// preceding comma.
		writer
			.write("type",type)
			.write(",")
			.write("typeCaption",typeCaption)
			.write(",")
			.write("queries",queries)
		;
	}
}
