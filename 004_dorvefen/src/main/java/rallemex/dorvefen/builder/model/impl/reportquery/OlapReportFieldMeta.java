/*
 * Describes one input field of a report query, with its key name, caption, value type and whether
 * it is mandatory and visible, and writes these as JSON. The shared constants are fields reused
 * across query descriptions. QUERY_NAME is the one OlapReportQueryMeta puts first in every query.
 */
package rallemex.dorvefen.builder.model.impl.reportquery;

import rallemex.common.gvi.json.serializer.JsonWriteable;
import rallemex.common.gvi.json.serializer.JsonWriter;

public class OlapReportFieldMeta implements JsonWriteable {
	/**
	 * Mandatory but hidden, and its caption is the raw key; the remaining constants are all
	 * visible, and of them only TABLE_NAME is also mandatory.
	 */
	public static final OlapReportFieldMeta	QUERY_NAME			= new OlapReportFieldMeta("queryName", "queryName", OlapReportFieldType.STRING, true,  false);

	public static final OlapReportFieldMeta	AXIS_COLUMNS		= new OlapReportFieldMeta("axisColumns", "Axis Columns", OlapReportFieldType.AXIS_COLUMNS, false, true);
	public static final OlapReportFieldMeta	AXIS_MDX_BUILDER	= new OlapReportFieldMeta("axisMdxBuilder", "Axis MDX Builder", OlapReportFieldType.AXIS_MDX_BUILDER, false, true);
	public static final OlapReportFieldMeta	HEADER_MDX_BUILDER	= new OlapReportFieldMeta("headerMdxBuilder", "Header MDX Builder", OlapReportFieldType.HEADER_MDX_BUILDER, false, true);
	public static final OlapReportFieldMeta	MAX_ROW_COUNT		= new OlapReportFieldMeta("maxRowCount", "Max Row Count", OlapReportFieldType.INTEGER, false, true);
	public static final OlapReportFieldMeta	TABLE_NAME			= new OlapReportFieldMeta("tableName", "Table", OlapReportFieldType.STRING, true, true);

	private final String					name;
	private final String					caption;
	private final OlapReportFieldType		type;
	private final boolean					mandatory;
	private final boolean					visible;

	
	public OlapReportFieldMeta(String name, String caption, OlapReportFieldType type, boolean mandatory, boolean visible) {
		this.name = name;
		this.caption = caption;
		this.type = type;
		this.mandatory = mandatory;
		this.visible = visible;
	}
	
	
	public String getName() {
		return name;
	}


	public String getCaption() {
		return caption;
	}


	public OlapReportFieldType getType() {
		return type;
	}


	public boolean isMandatory() {
		return mandatory;
	}


	public boolean isVisible() {
		return visible;
	}


	@Override
	public void write(JsonWriter writer) {
		// Writes the five properties in constructor order, with the commas between members written
		// explicitly.
		writer.write("name", name)
			.write(",")
			.write("caption", caption)
			.write(",")
			.write("type", type)
			.write(",")
			.write("mandatory", mandatory)
			.write(",")
			.write("visible", visible)
		;
	}
}
