/*
 * Builds one row from a legacy DBObject document by reading each selected column along its
 * dot-split path, then serves the values by column index. create fills an array sized to the
 * table's column count and leaves unselected columns null. getValue resolves each path through
 * nested documents and arrays, then fits strings and dates to the column type using the reader's
 * time zone settings. Arrays met along a path fan out into one flattened list.
 */
package rallemex.dorvefen.builder.mongodb.datatable.common;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.OlapBuilderAbstractTableRow;
import rallemex.dorvefen.builder.type.OlapBuilderColumnDecorationType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.types.BasicBSONList;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class OlapBuilderMongoDbTableRow extends OlapBuilderAbstractTableRow {
	private static final DateTimeZone UTC = DateTimeZone.UTC;

	private final OlapBuilderMongoDbTableRowReaderOld rowReader;
	private final Object[] values;

	private OlapBuilderMongoDbTableRow(OlapBuilderMongoDbTableRowReaderOld rowReader, Object[] values) {
		this.rowReader = rowReader;
		this.values = values;
	}

	public static OlapBuilderMongoDbTableRow create(OlapBuilderMongoDbTableRowReaderOld rowReader, DBObject document) {
		IOlapBuilderDataTableDef table = rowReader.getTable();
		List<IOlapBuilderDataColumnDef> columns = table.getAllColumns();
		Object[] values = new Object[columns.size()];
		for (IOlapBuilderDataColumnDef column : columns) {
			if (column.isSelected()) {
				int index = column.getIndex();
				values[index] = getValue(rowReader, document, column);
			}
		}
		return new OlapBuilderMongoDbTableRow(rowReader, values);
	}

	@Nullable
	public Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
		int index = columnDef.getIndex();
		// The index comes from the column definition. One outside the array built in create is
		// reported with the table and column names instead of surfacing as an array bounds error.
		if (index >= 0 && index < values.length) {
			return values[index];
		} else {
			throw new RuntimeException("internal error: invalid index [" + index + "] [table:" + rowReader.getTableName() + "] [col:" + columnDef.getName() + "] [max:" + values.length + "]");
		}
	}

	@Nullable
	private static Object getValue(OlapBuilderMongoDbTableRowReaderOld rowReader, DBObject document, IOlapBuilderDataColumnDef columnDef) {
		String[] names = rowReader.getColumnSplit(columnDef);
		// The first path segment is read from the document here, so fromObject starts at segment
		// 1.
		Object value = fromObject(columnDef, names, 1, document.get(names[0]));

		if (value != null) {
			// Non-string values in string columns are turned into text, but array-decorated
			// columns keep the list built by fromList.
			if (columnDef.getType().isString() && columnDef.getDecorationType() != OlapBuilderColumnDecorationType.ARRAY) {
				value = value.toString();
			}
		}

		// DATETIME values become local date-times in the reader's zone. DATE values become local
		// dates in that zone only when the reader asks for it, otherwise in UTC. For example, an
		// instant at 23:30 UTC read as DATE in a zone two hours ahead gives the next day, while
		// UTC gives the same day. Other column types keep the Date.
		if (value instanceof Date) {
			DateTimeZone dateTimeTZ = rowReader.getDateTimeTZ();
			final boolean applyDateTimeTZtoDate = rowReader.applyDateTimeTZtoDate();
			if (columnDef.getType()
			             .equals(OlapBuilderInputType.DATETIME)) {
				value = applyTimeZoneProcessing(true, (Date) value, dateTimeTZ);
			} else if (columnDef.getType()
			                    .equals(OlapBuilderInputType.DATE)) {
				if (applyDateTimeTZtoDate) {
					value = applyTimeZoneProcessing(false, (Date) value, dateTimeTZ);
				} else {
					value = applyTimeZoneProcessing(false, (Date) value, UTC);
				}
			}
		}
		return value;
	}

	private static Object applyTimeZoneProcessing(boolean dateTime, Date value, @Nullable DateTimeZone dateTimeTZ) {
		// With no zone the value stays a java.util.Date rather than a Joda local value.
		if (dateTimeTZ == null) {
			return value;
		}
		long epoch = value.getTime();
		DateTime dt = new DateTime(epoch, dateTimeTZ);
		Object o;
		if (dateTime) {
			o = dt.toLocalDateTime();
		} else {
			o = dt.toLocalDate();
		}
		return o;
	}

	@Nullable
	private static Object fromObject(IOlapBuilderDataColumnDef columnDef, String[] names, int startPos, Object rootValue) {
		Object value = rootValue;
		// The loop goes down one segment per step, and a scalar reached before the path ends
		// yields null.
		for (int i = startPos; i < names.length; i++) {
			if (value instanceof BasicDBObject) {
				value = ((BasicDBObject) value).get(names[i]);
			} else if (value instanceof BasicBSONList) {
				// An array passes the remaining segments to fromList, which resolves them per
				// element, so the walk stops here.
				value = fromList(columnDef, (BasicBSONList) value, names, i);
				break;
			} else {
				value = null;
				break;
			}
		}
		return value;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Nullable
	private static Object fromList(IOlapBuilderDataColumnDef columnDef, BasicBSONList list, String[] names, int nextPos) {
		ArrayList<Object> outList = new ArrayList<>(list.size());
		for (int i = 0; i < list.size(); i++) {
			Object dbItem = list.get(i);
			Object object = fromObject(columnDef, names, nextPos, dbItem);
			if (object instanceof ArrayList) {
				outList.addAll((ArrayList<Object>) object);
			} else if (object == null) {
				if (nextPos >= names.length - 1) {
					Comparable nullObject = columnDef.getNullObject();
					if (nullObject != null) {
						outList.add(nullObject);
					}
				}
			} else {
				outList.add(object);
			}
		}
		return outList;
	}
}
