/*
 * Abstract row reader that streams rows from a MongoDB cursor whose documents are decoded straight
 * into ic3BsonRow objects. getCollection attaches a codec registry built from a tree of the
 * table's column paths, which is what makes that direct decoding happen. doNextRow reads the
 * protected cursor result, which must be set before it is called, and done closes it.
 * getColumnBasedFilter builds the server-side filter from the incremental marker and the current
 * partition key. The static toBson helpers parse user JSON and report errors per field.
 */
package rallemex.dorvefen.builder.mongodb.datatable.common;

import com.dorvefen.bson.ic3BsonCodecRegistry;
import com.dorvefen.bson.ic3BsonRow;
import com.dorvefen.bson.ic3BsonRowBuilder;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.mongodb.common.OlapBuilderMongoDbLoggers;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.dorvefen.configuration.component.properties.OlapProcessingFactsMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.BSONException;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonParseException;
import org.bson.types.BasicBSONList;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public abstract class OlapBuilderMongoDbTableRowReader<TABLE extends OlapBuilderMongoDbDataTable> extends OlapBuilderAbstractTableRowReader<TABLE, OlapBuilderMongoDbConnection> {
	/**
	 * Cursor of decoded rows; it must be assigned before doNextRow, and done closes it only when
	 * it is set.
	 */
	protected MongoCursor<ic3BsonRow> result;
	/**
	 * The partition being read; null means no partition filter is applied.
	 */
	protected OlapBuilderAbstractTablePartitionKey partitionKey;

	protected OlapBuilderMongoDbTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, TABLE table, String fullNameForEndUser) {
		super(context, connectionPool, maxRowCount, table, fullNameForEndUser);
	}

	public boolean isRowSafe() {
		return true;
	}

	@Override
	public void init() {
		// Driver errors during base initialization are rethrown as UNEXPECTED_ERROR carrying the
		// driver message.
		try {
			super.init();
		} catch (MongoException ex) {
			throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.UNEXPECTED_ERROR, new Serializable[]{ex.getMessage()});
		}
	}

	@Nullable
	public IOlapBuilderTableRow doNextRow() {
		if (!result.hasNext()) {
			return null;
		}
		// The codec registry has already decoded the document into a row, so it is returned as is.
		ic3BsonRow next = result.next();
		return next;
	}

	@Override
	public void done() {
		if (result != null) {
			// Close failures are swallowed so that super.done still runs.
			try {
				result.close();
			} catch (Exception e) {
				// do nothing
			}
		}
		super.done();
	}

	@Nullable
	public IOlapBuilderTablePartitionKey getPartitionKey() {
		return partitionKey;
	}

	public MongoCollection<Document> getCollection(String collectionName) {
		// A fresh column tree and registry are built on each call. The new registry wraps the
		// database's existing one together with the cache-string option and the engine's facts
		// processing mode.
		OlapProcessingFactsMode mode = context.getEngineContext().getOlapEngineProperties().getLoadProcessingFactsMode();
		MongoDatabase db = connection.getMongoClient()
		                             .getDatabase(connection.getDataSource()
		                                                    .getDbName());
		ic3BsonRowBuilder rowBuilder = buildRows(table.getAllColumns());

		db = db.withCodecRegistry(new ic3BsonCodecRegistry(db.getCodecRegistry(), rowBuilder, table.getCacheStringValue(), mode));
		return db.getCollection(collectionName);
	}

	private ic3BsonRowBuilder buildRows(List<IOlapBuilderDataColumnDef> colNames) {
		// The root holds one slot per column. Each column name is split on dots and walked down
		// the tree, creating nodes as needed, so 'a.b' and 'a.c' share the node for 'a'. The final
		// node records the column.
		ic3BsonRowBuilder rootNode = new ic3BsonRowBuilder(new Comparable[colNames.size()]);
		colNames.forEach(col -> {
			String colName = col.getName();
			String[] names = colName.split("\\.");
			ic3BsonRowBuilder node = rootNode;
			for (String name : names) {
				node = (ic3BsonRowBuilder) node.getOrCreateChild(name);
			}
			node.setIndex(col);
		});
		return rootNode;
	}

	public static BasicDBObject toBson(String fieldName, @Nullable String json) {
		try {
			// Empty JSON parses as an empty document. Parse errors become JSON_ERROR carrying the
			// field name and the raw text.
			return CdStringUtils.isEmpty(json) ? new BasicDBObject() : BasicDBObject.parse(json);
		} catch (BSONException | JsonParseException ex) {
			throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.JSON_ERROR, new Serializable[]{"[field:" + fieldName + "] " + ex.getMessage(), json});
		}
	}

	public static List<Bson> toBsonList(String fieldName, String kind, @Nullable String value) {
		return toBsonList(fieldName, kind, value, false);
	}

	/**
	 * A list is accepted with or without its brackets, so '{$match: {x: 1}}' becomes '[{$match:
	 * {x: 1}}]'. Wrapping it as the value of key a lets BasicDBObject.parse read a top-level
	 * array.
	 */
	public static List<Bson> toBsonList(String fieldName, String kind, @Nullable String value, boolean forValidation) {
		String json = CdStringUtils.isNotEmpty(value) ? value : null;
		if (json == null) {
			return Collections.emptyList();
		}
		value = value.trim();
		if (!value.startsWith("[")) {
			value = "[" + value;
		}
		if (!value.endsWith("]")) {
			value = value + "]";
		}
		try {
			BasicDBObject bson = BasicDBObject.parse("{ a: " + value + "}");
			Object list = bson.get("a");
			// After the brackets are added the value is expected to parse to a list, so anything
			// else is treated as an internal error.
			if (!(list instanceof BasicBSONList)) {
				if (forValidation) {
					throw new RuntimeException("Internal Error");
				} else {
					throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.UNEXPECTED_ERROR, new Serializable[]{"should not be here"});
				}
			} else {
				List<Bson> retList = new ArrayList<>();
				BasicBSONList bList = (BasicBSONList) list;
				for (int i = 0; i < bList.size(); i++) {
					Object object = bList.get(i);
					// Each element must be a document; '[1]' fails with the element's class name
					// in the message.
					if (object instanceof Bson) {
						retList.add((Bson) object);
					} else {
						if (forValidation) {
							throw new RuntimeException("[field:" + fieldName + "] incorrect type, BSON expected " + object.getClass()
							                                                                                              .getSimpleName());
						} else {
							throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.UNEXPECTED_ERROR, new Serializable[]{"[field:" + fieldName + "] incorrect type, BSON expected " + object.getClass()
							                                                                                                                                              .getSimpleName()});
						}
					}
				}
				return retList;
			}
		} catch (RuntimeException ex) {
			// Validation callers get the original exception back. Load callers get it logged and
			// converted to JSON_ERROR with the kind and field.
			if (forValidation) {
				throw ex;
			} else {
				OlapBuilderMongoDbLoggers.GENERAL.error("[MongoDB] [field:" + fieldName + "] unexpected JSON (" + kind + ") error", ex);
				throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.JSON_ERROR, new Serializable[]{kind, "[field:" + fieldName + "] " + ex.getMessage()});
			}
		}
	}

	@Nullable
	protected Bson getColumnBasedFilter(Comparable incrLoadMarker) {
		Bson incrFilter = null;
		if (incrLoadMarker != null) {
			// The marker keeps its own type, so a field stored as a number or date is
			// compared against a value of the same type; a date marker (read as a UTC Joda
			// date-time) goes back to a BSON date.
			Object marker = incrLoadMarker instanceof LocalDateTime ? ((LocalDateTime) incrLoadMarker).toDateTime(DateTimeZone.UTC).toDate() : incrLoadMarker;
			incrFilter = Filters.gt(table.getIncrementalLoadColumnName(), marker);
		}

		Bson partFilter = null;
		if (partitionKey != null) {
			partFilter = Filters.eq(table.getPartitioningColumnName(), partitionKey.asPartitionKeyObject());
		}

		Bson filter;
		if (partFilter != null && incrFilter != null) {
			filter = Filters.and(partFilter, incrFilter);
		} else {
			if (incrFilter != null) {
				filter = incrFilter;
			} else {
				filter = partFilter;
			}
		}
		return filter;
	}

	public Object partitionKeyForReplacement() {
		// Returns the same object the partition filter compares against; partitionKey must be set,
		// or this throws NullPointerException.
		return partitionKey.asPartitionKeyObject();
	}
}
