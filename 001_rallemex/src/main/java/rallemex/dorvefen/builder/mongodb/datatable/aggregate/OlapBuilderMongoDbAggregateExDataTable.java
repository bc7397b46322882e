package rallemex.dorvefen.builder.mongodb.datatable.aggregate;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;

import org.jetbrains.annotations.Nullable;

/**
 * Aggregate table built for a data source query (not persisted); its rows are decoded against the
 * columns found in the first document returned.
 */
public class OlapBuilderMongoDbAggregateExDataTable extends OlapBuilderMongoDbAggregateDataTable {

	public OlapBuilderMongoDbAggregateExDataTable(String tableName, String collection, @Nullable String jsonPrototype, String pipeline, @Nullable Boolean allowDiskUse, @Nullable Integer batchSize) {
		super(tableName, collection, jsonPrototype, pipeline, allowDiskUse, batchSize);
	}

	@Override
	protected IOlapBuilderTableRowReader<OlapBuilderMongoDbConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
		return new OlapBuilderMongoDbAggregateExTableRowReader(context, connectionPool, maxRowCount, this, "MongoDB " + getName() + ".aggregate()");
	}
}
