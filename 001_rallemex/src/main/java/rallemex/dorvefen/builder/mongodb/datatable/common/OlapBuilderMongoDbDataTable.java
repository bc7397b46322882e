/*
 * Base for MongoDB-backed data tables. It gives UI choice lists of collection names, reuses column
 * discovery for refresh, reads the distinct values of the partitioning column from the server into
 * typed partition keys, and substitutes incremental-load and partition markers into JSON statement
 * text. Subclasses supply the sample document used for column discovery. The base getCollection
 * and getDistinct throw, so partition keys can only be read where both are overridden. Two
 * optional XML-bound fields, stringConverterLocale and stringDateConverter, are persisted with the
 * table.
 */
package rallemex.dorvefen.builder.mongodb.datatable.common;

import com.mongodb.client.DistinctIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdDefaultEnumerableForUi;
import rallemex.common.utils.CdEnumerableForUi;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.mongodb.common.OlapBuilderMongoDbHelper;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbDataSource;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.bson.BsonValue;
import org.bson.Document;
import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderMongoDbDataTable extends OlapBuilderBaseDataTable<OlapBuilderMongoDbConnection> {
	@XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
	@XmlElement(name = "stringConverterLocale", required = false)
	private Locale stringConverterLocale;

	@XmlElement(required = false)
	private String stringDateConverter;

	public OlapBuilderMongoDbDataTable() {
		super();
	}

	public OlapBuilderMongoDbDataTable(String tableName) {
		super(tableName);
	}

	public boolean isNameReadOnly() {
		return false;
	}

	/**
	 * Without a data source the choice list is empty but still carries the current collection
	 * value; otherwise the names come from the data source.
	 */
	protected CdEnumerableForUi getCollectionAsEnumerableForUi(String collection) {
		OlapBuilderMongoDbDataSource dataSource = (OlapBuilderMongoDbDataSource) getDataSource();
		if (dataSource == null) {
			return new CdDefaultEnumerableForUi(collection, Arrays.asList(new String[0]));
		}
		List<String> names = dataSource.getCollectionNamesForUi();
		return new CdDefaultEnumerableForUi(collection, names);
	}

	@Override
	public List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(OlapRuntimeContext context, OlapBuilderMongoDbConnection connection, OlapBuilderErrorManager errorManager) {
		return discoverAllColumns(context, connection, errorManager);
	}

	protected abstract Object findOneForDiscoverColumns(OlapBuilderMongoDbConnection connection);

	/**
	 * This is a case-insensitive substring test, so an options string such as
	 * 'cacheStringValue,other' turns it on. The base getOptions returns null, so this is false
	 * unless a subclass overrides getOptions.
	 */
	public boolean getCacheStringValue() {
		String options = getOptions();
		return options != null && options.toUpperCase().contains("CACHESTRINGVALUE");
	}

	@Nullable
	public String getOptions() {
		return null;
	}

	/**
	 * Partition key that keeps the raw BSON value next to its input type and string form.
	 */
	static class PartitionKey extends OlapBuilderAbstractTablePartitionKey {
		private BsonValue bsonValue;

		public PartitionKey(OlapBuilderInputType type, String asString, BsonValue bsonValue) {
			super(type, asString);
			this.bsonValue = bsonValue;
		}
	}

	/**
	 * Opens or reuses a pooled connection, then walks every distinct value of the collection. Each
	 * value is typed through the helper and converted to its partition-key string. It is kept only
	 * when no keys were requested or the requested list contains that string. A null value that
	 * passes this filter aborts the whole call with PARTITION_KEY_NULL_NOT_SUPPORTED. When keys
	 * are requested, a null value has a null string and is skipped unless the list holds null.
	 */
	protected List<IOlapBuilderTablePartitionKey> doGetPartitionKeys(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions) {
		OlapBuilderMongoDbConnection connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), getDataSource());
		MongoDatabase database = connection.getMongoDataBase();
		MongoCollection<Document> collection = database.getCollection(getCollection());
		List<IOlapBuilderTablePartitionKey> values = new ArrayList<>();
		getDistinct(collection).forEach(bsonValue -> {
			OlapBuilderInputType type = OlapBuilderMongoDbHelper.toType(bsonValue);
			Comparable value = OlapBuilderMongoDbHelper.toValue(type, bsonValue);
			String asString = bsonValue != null ? type.getTypeConverter().toStringForPartitionKey(value) : null;
			if (requestedPartitions == null || requestedPartitions.getKeys()
			                                                      .indexOf(asString) != -1) {
				if (bsonValue == null) {
					throw new OlapBuilderErrorException(OlapBuilderErrorCode.PARTITION_KEY_NULL_NOT_SUPPORTED, new Serializable[]{getUnderlyingTables(), getPartitioningColumnName()});
				} else {
					values.add(new PartitionKey(type, asString, bsonValue));
				}
			}
		});
		return values;
	}

	/**
	 * Partitioning needs this and getCollection overridden; the base versions throw.
	 */
	protected Iterable<BsonValue> getDistinct(MongoCollection<Document> collection) {
		throw new CdShouldNotBeHereProgrammingException();
	}

	protected String getCollection() {
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Nullable
	protected String addMarkers(String statement, @Nullable Comparable incrLoadMarker, @Nullable Object partitionValue) {
		if (CdStringUtils.isEmpty(statement)) {
			return null;
		}
		String json;
		json = replaceAll(statement, "$ic3incrValue", incrLoadMarker);
		json = replaceAll(json, "$ic3partitionValue", partitionValue);
		return json;
	}

	private String replaceAll(String statement, String tag, @Nullable Object value) {
		if (value == null) {
			return statement;
		}
		// escaping the '$' of the tag makes it match literally as a regular expression
		String regexp = Matcher.quoteReplacement(tag);
		// Quoting the value keeps a '$' or '\' in its text from being read as a group reference by
		// replaceAll.
		String valueAsString = Matcher.quoteReplacement(value.toString());
		return statement.replaceAll(regexp, valueAsString);
	}
}
