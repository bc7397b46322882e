/*
 * Value kinds a report query field can declare as its OlapReportFieldMeta type.
 */
package rallemex.dorvefen.builder.model.impl.reportquery;

public enum OlapReportFieldType {
	AXIS_COLUMNS,
	AXIS_MDX_BUILDER,
	BOOLEAN,
	HEADER_MDX_BUILDER,
	INTEGER,
	MDX_STATEMENT,
	MONGO_JSON_PROTOTYPE,
	MONGO_ARRG_PIPELINE,
	R_SCRIPT,
	SQL_STATEMENT,
	STRING,
}
