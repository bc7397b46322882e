package rallemex.dorvefen.builder.mongodb.datatable.distinct;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdEnumerableForUi;
import rallemex.common.utils.CdJson;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.mongodb.common.OlapBuilderMongoDbHelper;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbDataTable;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbDataTableValidator;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;

import org.bson.BsonValue;
import org.jetbrains.annotations.Nullable;

/**
 * Table definition for a MongoDB distinct(): one column, the distinct values of a field of the
 * documents matching an optional query.
 */
@XmlRootElement(name = "mongoDB-distinct")
public class OlapBuilderMongoDbDistinctDataTable extends OlapBuilderMongoDbDataTable {
	/**
	 * This is its own COLLECTION property, because this table does not extend the prototype table.
	 */
	public static final CdProperty COLLECTION = new CdReadWriteProperty(OlapBuilderMongoDbDistinctDataTable.class, "collection", true) {
		@Override
		public Class<?> getTypeForDefaultEditor() {
			return CdEnumerableForUi.class;
		}

		@Override
		public Object get(Object bean) {
			OlapBuilderMongoDbDistinctDataTable table = (OlapBuilderMongoDbDistinctDataTable) bean;
			return table.getCollectionAsEnumerableForUi(table.collection);
		}
	};

	/**
	 * The single column is named after this field.
	 */
	public static final CdProperty FIELD_NAME = new CdReadWriteProperty(OlapBuilderMongoDbDistinctDataTable.class, "fieldName", true);

	/**
	 * This optional filter is edited as JSON, and an empty query passes validation.
	 */
	public static final CdProperty QUERY = new CdReadWriteProperty(OlapBuilderMongoDbDistinctDataTable.class, "query", false) {
		@Override
		public Class<?> getTypeForDefaultEditor() {
			return CdJson.class;
		}
	};

	public static final CdProperty BATCH_SIZE = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbDistinctDataTable.class, "batchSize", false);

	/**
	 * The attributes are optional in XML, and the validator requires collection and fieldName.
	 */
	@XmlAttribute(name = "collection", required = false)
	private String collection;

	@XmlAttribute(name = "fieldName", required = false)
	private String fieldName;

	@Nullable
	@XmlAttribute(name = "query", required = false)
	private String query;

	@Nullable
	@XmlAttribute(name = "batchSize", required = false)
	private Integer batchSize;

	/**
	 * No-arg constructor for XML binding.
	 */
	public OlapBuilderMongoDbDistinctDataTable() {
		super();
	}

	@Override
	public String getInternalFriendlyTypeName() {
		return "MongoDB Distinct Table";
	}

	@Override
	public String getCollection() {
		return collection;
	}

	public String getFieldName() {
		return fieldName;
	}

	@Nullable
	public String getQuery() {
		return query;
	}

	@Nullable
	public Integer getBatchSize() {
		return batchSize;
	}

	@Override
	public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderMongoDbConnection>, IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection>> getValidator() {
		return new OlapBuilderMongoDbDataTableValidator() {
			@Override
			protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderDataSource<OlapBuilderMongoDbConnection> dataSource, IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection> dataTable) {
				OlapBuilderMongoDbDistinctDataTable table = (OlapBuilderMongoDbDistinctDataTable) dataTable;
				validateNotBlankField(context, COLLECTION, table.collection);
				validateNotBlankField(context, FIELD_NAME, table.fieldName);
				// The query must be one JSON document, not a list as in the aggregate table.
				validateIsJson(context, QUERY, table.query);
				super.doValidate(context, dataSource, dataTable);
			}
		};
	}

	@Override
	protected Object findOneForDiscoverColumns(OlapBuilderMongoDbConnection connection) {
		// This returns a BsonValue here, not a document, and doDiscoverAllColumns casts it.
		return OlapBuilderMongoDbDistinctTableRowReader.firstNotNull(connection, this);
	}

	/**
	 * The single column is named after the field and typed from its first non-null value (STRING
	 * when there is none or its type is not mapped).
	 */
	@Override
	protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, OlapBuilderMongoDbConnection connection, OlapBuilderErrorManager errorManager) {
		// There is no prototype here, so the type always comes from a database value.
		final BsonValue value = (BsonValue) findOneForDiscoverColumns(connection);
		final OlapBuilderInputType type = OlapBuilderMongoDbHelper.toType(value);
		// A null value gives STRING and an empty BSON type name.
		final OlapBuilderDataColumn column = new OlapBuilderDataColumn(type != null ? type : OlapBuilderInputType.STRING, value != null ? value.getBsonType().name() : "", fieldName, false);
		// Index 0 is used because each row holds this one value.
		column.setIndex(0);
		return Collections.singletonList(column);
	}

	@Override
	protected IOlapBuilderTableRowReader<OlapBuilderMongoDbConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
		// The label is, for example, "MongoDB cities.distinct()" for a table named cities.
		return new OlapBuilderMongoDbDistinctTableRowReader(context, connectionPool, maxRowCount, this, "MongoDB " + getName() + ".distinct()");
	}
}
