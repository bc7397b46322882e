package rallemex.dorvefen.builder.mongodb.datatable.mapreduce;

import com.mongodb.Cursor;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdJson;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbTableRowReaderOld;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbWithPrototypeDataTable;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * Table definition for a MongoDB mapReduce command (JSON), read through the legacy cursor row
 * reader; skip, limit and batch size apply to the output collection.
 */
@XmlRootElement(name = "mongoDB-mapReduce")
public class OlapBuilderMongoDbMapReduceDataTable extends OlapBuilderMongoDbWithPrototypeDataTable {
	/**
	 * The JSON text of the mapReduce command; the editor override makes the default editor treat
	 * it as JSON rather than plain text.
	 */
	public static final CdProperty MAP_REDUCE = new CdReadWriteProperty(OlapBuilderMongoDbMapReduceDataTable.class, "mapReduceCommands", true) {
		@Override
		public Class<?> getTypeForDefaultEditor() {
			return CdJson.class;
		}
	};

	/**
	 * Skip, limit and batch size sit in the advanced data source group and apply to the output
	 * collection of the command.
	 */
	public static final CdProperty SKIP = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbMapReduceDataTable.class, "skip", false);

	public static final CdProperty LIMIT = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbMapReduceDataTable.class, "limit", false);

	public static final CdProperty BATCH_SIZE = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbMapReduceDataTable.class, "batchSize", false);

	@XmlElement(required = false)
	private String mapReduceCommands;

	/**
	 * Null when the attribute is absent from the XML, meaning no skip is applied.
	 */
	@Nullable
	@XmlAttribute(name = "skip", required = false)
	private Integer skip;

	@Nullable
	@XmlAttribute(name = "limit", required = false)
	private Integer limit;

	@Nullable
	@XmlAttribute(name = "batchSize", required = false)
	private Integer batchSize;

	public OlapBuilderMongoDbMapReduceDataTable() {
		super();
	}

	@Override
	public String getInternalFriendlyTypeName() {
		return "MongoDB MapReduce Table";
	}

	public String getMapReduceCommands() {
		return mapReduceCommands;
	}

	@Nullable
	public Integer getSkip() {
		return skip;
	}

	@Nullable
	public Integer getLimit() {
		return limit;
	}

	@Nullable
	public Integer getBatchSize() {
		return batchSize;
	}

	/**
	 * A map-reduce has no incremental part: every load runs the whole command.
	 */
	@Override
	@Nullable
	public String getQueryIncrementalLoadPart(@Nullable Comparable incrLoadMarker, @Nullable Object partitionValue) {
		return null;
	}

	/**
	 * Kept consistent with getQueryIncrementalLoadPart, which always returns null.
	 */
	@Override
	public boolean hasQueryIncrLoadPart() {
		return false;
	}

	@Override
	public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderMongoDbConnection>, IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection>> getValidator() {
		return new OlapBuilderMongoDbMapReduceDataTableValidator();
	}

	/**
	 * Columns are discovered from a single result document of the map-reduce, not from the source
	 * collection.
	 */
	@Override
	protected Object findOneForDiscoverColumns(OlapBuilderMongoDbConnection connection) {
		return OlapBuilderMongoDbMapReduceHelper.mapReduceOne(connection, this);
	}

	@Override
	protected IOlapBuilderTableRowReader<OlapBuilderMongoDbConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
		// Every time the reader opens its cursor, initCursor runs the whole command again, since
		// there is no incremental part. The label names the table as "MongoDB <name>.mapReduce()".
		return new OlapBuilderMongoDbTableRowReaderOld<OlapBuilderMongoDbMapReduceDataTable>(context, connectionPool, maxRowCount, this, "MongoDB " + getName() + ".mapReduce()") {
			@Override
			protected Cursor initCursor() {
				return OlapBuilderMongoDbMapReduceHelper.mapReduce(context, connection, table);
			}
		};
	}
}
