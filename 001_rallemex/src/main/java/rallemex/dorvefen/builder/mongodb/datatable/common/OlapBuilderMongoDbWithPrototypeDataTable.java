package rallemex.dorvefen.builder.mongodb.datatable.common;

import com.mongodb.MongoClientSettings;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdEnumerableForUi;
import rallemex.common.utils.CdJson;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.mongodb.common.OlapBuilderMongoDbHelper;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.conversions.Bson;
import org.jetbrains.annotations.Nullable;

/**
 * Table reading documents of a collection; its columns are discovered from a JSON prototype when
 * one is given, otherwise from the first document the table's query returns. Nested documents give
 * dotted column names ("address.city"); arrays give array columns of their elements' type.
 */
public abstract class OlapBuilderMongoDbWithPrototypeDataTable extends OlapBuilderMongoDbDataTable {
	public static final CdProperty COLLECTION = new CdReadWriteProperty(OlapBuilderMongoDbWithPrototypeDataTable.class, "collection", true) {
		@Override
		public Class<?> getTypeForDefaultEditor() {
			return CdEnumerableForUi.class;
		}

		@Override
		public Object get(Object bean) {
			OlapBuilderMongoDbWithPrototypeDataTable table = (OlapBuilderMongoDbWithPrototypeDataTable) bean;
			return table.getCollectionAsEnumerableForUi(table.collection);
		}
	};

	public static final CdProperty PROTOTYPE = new CdReadWriteProperty(OlapBuilderMongoDbWithPrototypeDataTable.class, "prototype", false) {
		@Override
		public Class<?> getTypeForDefaultEditor() {
			return CdJson.class;
		}
	};

	@XmlAttribute(name = "collection", required = false)
	private String collection;

	@Nullable
	@XmlAttribute(name = "prototype", required = false)
	private String prototype;

	public OlapBuilderMongoDbWithPrototypeDataTable() {
		super();
	}

	public OlapBuilderMongoDbWithPrototypeDataTable(String tableName) {
		super(tableName);
	}

	protected OlapBuilderMongoDbWithPrototypeDataTable(String tableName, String collection, @Nullable String prototype) {
		super(tableName);
		this.collection = collection;
		this.prototype = prototype;
	}

	@Override
	public String getCollection() {
		return collection;
	}

	@Nullable
	public String getPrototype() {
		return prototype;
	}

	/**
	 * The query text for an incremental or partitioned load, with its markers replaced.
	 */
	@Nullable
	public abstract String getQueryIncrementalLoadPart(@Nullable Comparable incrLoadMarker, @Nullable Object partitionValue);

	public abstract boolean hasQueryIncrLoadPart();

	@Override
	protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, OlapBuilderMongoDbConnection connection, OlapBuilderErrorManager errorManager) {
		// A prototype wins over the database: when it is set, no query is run, and invalid JSON in
		// it throws here.
		final Object document = CdStringUtils.isNotEmpty(prototype) ? BsonDocument.parse(prototype) : findOneForDiscoverColumns(connection);
		return discoverAllColumns(document);
	}

	/**
	 * The columns of a document (a BSON document, a Document or a DBObject), in field order, each
	 * indexed by its position.
	 */
	public List<IOlapBuilderDataColumnDef> discoverAllColumns(@Nullable Object document) {
		if (document == null) {
			throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, "[" + getName() + "] no document to discover the columns from (a JSON prototype may be set)");
		}
		// A Document or a DBObject is turned into a BsonDocument with the driver's default codecs,
		// so one walk handles all three.
		final BsonDocument bson = document instanceof BsonDocument ? (BsonDocument) document : ((Bson) document).toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry());

		// Insertion order keeps the document's field order, and that order fixes the column
		// indexes.
		final Map<String, OlapBuilderDataColumn> columns = new LinkedHashMap<>();
		addColumns(columns, null, bson, false);

		final List<IOlapBuilderDataColumnDef> result = new ArrayList<>(columns.size());
		for (OlapBuilderDataColumn column : columns.values()) {
			// Indexes follow discovery order; for example, {a:1, b:{c:2}} gives a=0 and b.c=1.
			column.setIndex(result.size());
			result.add(column);
		}
		return result;
	}

	private static void addColumns(Map<String, OlapBuilderDataColumn> columns, @Nullable String prefix, BsonDocument document, boolean inArray) {
		for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
			// Nested names are dotted; for example, the prefix "address" and the key "city" give
			// "address.city".
			final String name = prefix == null ? entry.getKey() : prefix + "." + entry.getKey();
			addColumn(columns, name, entry.getValue(), inArray);
		}
	}

	/**
	 * Elements of an array are columns of the array's name; a field seen again keeps its type when
	 * the types agree, DOUBLE for two numeric types and STRING otherwise.
	 */
	private static void addColumn(Map<String, OlapBuilderDataColumn> columns, String name, BsonValue value, boolean inArray) {
		if (value.isDocument()) {
			// A document is not a column itself, only its leaves are, and they keep the inArray
			// flag.
			addColumns(columns, name, value.asDocument(), inArray);
		} else if (value.isArray()) {
			// An empty array still gives a STRING array column, unless a column of that name
			// already exists.
			if (value.asArray().isEmpty()) {
				columns.putIfAbsent(name, new OlapBuilderDataColumn(OlapBuilderInputType.STRING, value.getBsonType().name(), name, true));
			}
			for (BsonValue item : value.asArray()) {
				// Elements take the array's name, so [1, 2] gives one array column, not two.
				addColumn(columns, name, item, true);
			}
		} else {
			final OlapBuilderInputType found = OlapBuilderMongoDbHelper.toType(value);
			// BSON types with no mapping are read as strings.
			final OlapBuilderInputType type = found != null ? found : OlapBuilderInputType.STRING;
			final OlapBuilderDataColumn column = columns.get(name);
			if (column == null) {
				columns.put(name, new OlapBuilderDataColumn(type, value.getBsonType().name(), name, inArray));
			} else {
				// A null met after the first value leaves the type and the array flag untouched.
				if (value.isNull()) {
					return;
				}
				if (column.getType() != type) {
					// For example, two different numeric types give DOUBLE, and a number then a
					// string gives STRING.
					column.setType(column.getType().isNumeric() && type.isNumeric() ? OlapBuilderInputType.DOUBLE : OlapBuilderInputType.STRING);
				}
				// A field seen both on its own and inside an array becomes an array column.
				if (inArray && !column.isArray()) {
					column.setIsArray();
				}
			}
		}
	}
}
