/*
 * Describes one report query, a name and caption plus its ordered input fields, for JSON output.
 * BROWSE is the predefined table-browsing query.
 */
package rallemex.dorvefen.builder.model.impl.reportquery;

import rallemex.common.gvi.json.serializer.JsonWriteable;
import rallemex.common.gvi.json.serializer.JsonWriter;

import java.util.ArrayList;
import java.util.List;

public class OlapReportQueryMeta implements JsonWriteable {
	public static final OlapReportQueryMeta			BROWSE			= new OlapReportQueryMeta("browse","Browse", OlapReportFieldMeta.TABLE_NAME, OlapReportFieldMeta.MAX_ROW_COUNT, OlapReportFieldMeta.AXIS_COLUMNS, OlapReportFieldMeta.AXIS_MDX_BUILDER, OlapReportFieldMeta.HEADER_MDX_BUILDER);
	
	
	private final String							name;
	private final String							caption;
	private final List<OlapReportFieldMeta>			fields			= new ArrayList<OlapReportFieldMeta>();

	
	/**
	 * QUERY_NAME is always prepended, so BROWSE ends up with six fields: queryName, tableName,
	 * maxRowCount, axisColumns, axisMdxBuilder, headerMdxBuilder.
	 */
	public OlapReportQueryMeta(String name, String caption, OlapReportFieldMeta ...fields) {
		this.name = name;
		this.caption = caption;
		this.fields.add(OlapReportFieldMeta.QUERY_NAME);
		for(OlapReportFieldMeta field:fields)
			this.fields.add(field);
	}
	

	public String getName() {
		return name;
	}


	public String getCaption() {
		return caption;
	}


	/**
	 * Returns the internal list, so changes made by callers show up in later write calls.
	 */
	public List<OlapReportFieldMeta> getFields() {
		return fields;
	}


	@Override
	public void write(JsonWriter writer) {
		writer
			.write("name", name)
			.write(",")
			.write("caption", caption)
			.write(",")
			.write("fields", fields)
		;
	}

}
