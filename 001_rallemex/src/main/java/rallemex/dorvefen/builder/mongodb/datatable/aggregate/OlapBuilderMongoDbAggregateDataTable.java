package rallemex.dorvefen.builder.mongodb.datatable.aggregate;

import com.mongodb.client.DistinctIterable;
import com.mongodb.client.MongoCollection;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdJson;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbDataTableWithPrototypeValidator;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbTableRowReader;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbWithPrototypeDataTable;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.bson.BsonValue;
import org.bson.Document;
import org.jetbrains.annotations.Nullable;

/**
 * Table definition for a MongoDB aggregate() pipeline, with an optional pipeline for incremental
 * and partitioned loads.
 */
@XmlRootElement(name = "mongoDB-aggregate")
public class OlapBuilderMongoDbAggregateDataTable extends OlapBuilderMongoDbWithPrototypeDataTable {
	/**
	 * The pipeline is edited as JSON, and the validator requires it to be non-blank and a BSON
	 * list.
	 */
	public static final CdProperty PIPELINE = new CdReadWriteProperty(OlapBuilderMongoDbAggregateDataTable.class, "pipeline", true) {
		@Override
		public Class<?> getTypeForDefaultEditor() {
			return CdJson.class;
		}
	};

	/**
	 * This property is optional; when it is empty the table has no incremental part, and
	 * hasQueryIncrLoadPart returns false.
	 */
	public static final CdProperty PIPELINE_INCR_LOAD = new CdReadWriteProperty(OlapBuilderMongoDbAggregateDataTable.class, "pipelineIncrLoad", false) {
		// Used both for incremental loads and for partitioned loads.
		@Override
		public boolean isForIncrLoad() {
			return true;
		}

		@Override
		public boolean isForPartitioning() {
			return true;
		}

		@Override
		public Class<?> getTypeForDefaultEditor() {
			return CdJson.class;
		}
	};

	/**
	 * These are advanced settings, and the fields behind them are null when unset.
	 */
	public static final CdProperty ALLOW_DISK_USE = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbAggregateDataTable.class, "allowDiskUse", false);

	public static final CdProperty BATCH_SIZE = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbAggregateDataTable.class, "batchSize", false);

	public static final CdProperty OPTIONS = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbAggregateDataTable.class, "options", false);

	/**
	 * The attribute is not required in XML; the non-blank check is done by the validator instead.
	 */
	@XmlAttribute(name = "pipeline", required = false)
	private String pipeline;

	@Nullable
	@XmlAttribute(name = "pipelineIncrLoad", required = false)
	private String pipelineIncrLoad;

	@Nullable
	@XmlAttribute(name = "allowDiskUse", required = false)
	private Boolean allowDiskUse;

	@Nullable
	@XmlAttribute(name = "batchSize", required = false)
	private Integer batchSize;

	@Nullable
	@XmlAttribute(name = "options", required = false)
	private String options;

	/**
	 * No-arg constructor for XML binding.
	 */
	public OlapBuilderMongoDbAggregateDataTable() {
		super();
	}

	/**
	 * pipelineIncrLoad and options stay null for tables built this way.
	 */
	protected OlapBuilderMongoDbAggregateDataTable(String tableName, String collection, @Nullable String prototype, String pipeline, @Nullable Boolean allowDiskUse, @Nullable Integer batchSize) {
		super(tableName, collection, prototype);
		this.pipeline = pipeline;
		this.allowDiskUse = allowDiskUse;
		this.batchSize = batchSize;
	}

	@Override
	public String getInternalFriendlyTypeName() {
		return "MongoDB Aggregate Table";
	}

	public String getPipeline() {
		return pipeline;
	}

	/**
	 * The incremental pipeline with the incremental and partition values put in place of their
	 * markers.
	 */
	@Nullable
	public String getPipelineIncrLoad(@Nullable Comparable incrLoadMarker, @Nullable Object partitionValue) {
		// The stored text is never changed; each call returns a new string with the markers
		// replaced.
		return addMarkers(pipelineIncrLoad, incrLoadMarker, partitionValue);
	}

	@Override
	@Nullable
	public String getQueryIncrementalLoadPart(@Nullable Comparable incrLoadMarker, @Nullable Object partitionValue) {
		// Incremental and partitioned loads use the same pipeline text.
		return getPipelineIncrLoad(incrLoadMarker, partitionValue);
	}

	@Override
	public boolean hasQueryIncrLoadPart() {
		// An empty string counts as unset, the same as null.
		return CdStringUtils.isNotEmpty(pipelineIncrLoad);
	}

	@Nullable
	public Boolean getAllowDiskUse() {
		return allowDiskUse;
	}

	@Nullable
	public Integer getBatchSize() {
		return batchSize;
	}

	@Override
	@Nullable
	public String getOptions() {
		return options;
	}

	@Override
	public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderMongoDbConnection>, IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection>> getValidator() {
		return new OlapBuilderMongoDbDataTableWithPrototypeValidator() {
			@Override
			protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderDataSource<OlapBuilderMongoDbConnection> dataSource, IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection> dataTable) {
				OlapBuilderMongoDbAggregateDataTable table = (OlapBuilderMongoDbAggregateDataTable) dataTable;
				validateNotBlankField(context, COLLECTION, table.getCollection());
				// The list check runs only on a non-blank pipeline, so an empty pipeline gives a
				// single error.
				if (validateNotBlankField(context, PIPELINE, table.pipeline)) {
					validateIsBsonList(context, PIPELINE, table.pipeline);
				}
				// This is checked whether or not an incremental pipeline is set.
				validateIsBsonList(context, PIPELINE_INCR_LOAD, table.pipelineIncrLoad);
				// The table-level checks run after the field checks, so field errors are added
				// first.
				super.doValidate(context, dataSource, dataTable);
			}

			private void validateIsBsonList(OlapBuilderValidationContext context, CdProperty property, @Nullable String value) {
				try {
					// Any parse failure becomes one JSON error on the property instead of being
					// thrown.
					OlapBuilderMongoDbTableRowReader.toBsonList(property.getName(), "BsonList", value, true);
				} catch (RuntimeException ex) {
					context.addError(property, OlapBuilderMongoDbErrorCode.JSON_ERROR, property.getName(), ex.getMessage());
				}
			}
		};
	}

	@Override
	protected Object findOneForDiscoverColumns(OlapBuilderMongoDbConnection connection) {
		// Without a prototype, the columns come from the first document the pipeline returns.
		return OlapBuilderMongoDbAggregateTableRowReader.first(connection, this);
	}

	@Override
	protected IOlapBuilderTableRowReader<OlapBuilderMongoDbConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
		// The label names the reader, for example "MongoDB sales.aggregate()" for a table named
		// sales.
		return new OlapBuilderMongoDbAggregateTableRowReader(context, connectionPool, maxRowCount, this, "MongoDB " + getName() + ".aggregate()", null);
	}

	@Override
	protected IOlapBuilderTableRowReader<OlapBuilderMongoDbConnection> doCreatePartitionTableRowReaders(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, IOlapBuilderTablePartitionKey partitionKey) {
		// A partition reader passes -1 as maxRowCount instead of a caller's limit.
		return new OlapBuilderMongoDbAggregateTableRowReader(context, connectionPool, -1, this, "MongoDB " + getName() + ".aggregate()", partitionKey);
	}

	/**
	 * Partition values are the distinct values of the partitioning field over the whole collection.
	 */
	@Override
	protected DistinctIterable<BsonValue> getDistinct(MongoCollection<Document> collection) {
		// The distinct values are not filtered by the pipeline, so a value that no pipeline row
		// has still makes a partition.
		return collection.distinct(getPartitioningColumnName(), BsonValue.class);
	}
}
