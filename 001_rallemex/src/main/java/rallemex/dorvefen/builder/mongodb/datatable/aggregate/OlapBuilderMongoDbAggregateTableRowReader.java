/*
 * Streams the rows of a MongoDB aggregate table, with support for incremental loads and
 * partitions. first runs the plain pipeline and returns its first document, or null if the result
 * is empty. doInit picks the pipeline. The table's plain pipeline is used when there is neither an
 * incremental marker nor a partition key. Otherwise a single $match stage from
 * getColumnBasedFilter replaces it, unless the table defines an incremental pipeline, whose text
 * is filled in with the marker and partition key. Results are read as ic3BsonRow into the
 * inherited result cursor.
 */
package rallemex.dorvefen.builder.mongodb.datatable.aggregate;

import com.dorvefen.bson.ic3BsonRow;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Aggregates;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbTableRowReader;

import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class OlapBuilderMongoDbAggregateTableRowReader extends OlapBuilderMongoDbTableRowReader<OlapBuilderMongoDbAggregateDataTable> {

	public OlapBuilderMongoDbAggregateTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, 
			OlapBuilderMongoDbAggregateDataTable table, String fullNameForEndUser, IOlapBuilderTablePartitionKey partitionKey) {
		super(context, connectionPool, maxRowCount, table, fullNameForEndUser);
		
		// The inherited field needs an OlapBuilderAbstractTablePartitionKey; another
		// implementation fails the cast, while null passes.
		this .partitionKey = (OlapBuilderAbstractTablePartitionKey) partitionKey;
	}

	/**
	 * Only allowDiskUse is applied here; no incremental filter or batch size is used.
	 */
	static Document first(OlapBuilderMongoDbConnection connection, OlapBuilderMongoDbAggregateDataTable table) {
		MongoDatabase bd = connection.getMongoDataBase();
		MongoCollection<Document> collection = bd.getCollection(table.getCollection());
		AggregateIterable<Document> aggregateQuery = collection . aggregate(toBsonList("aggr. pipeline", "BsonList", table.getPipeline()));
		
		if ( table.getAllowDiskUse() != null )
			aggregateQuery = aggregateQuery . allowDiskUse(table.getAllowDiskUse()) ;

		return aggregateQuery.first() ;
	}
	
	@Override
	public void doInit() {
		initConnection();
		
		// Without a context there is no incremental marker, and only a partition key can move away
		// from the plain pipeline.
		Comparable incrLoadMarker = (context != null) ? context.getIncrementalLoadMarker(table) : null ;
		
		List<Bson> pipeline;
		if ( incrLoadMarker == null && partitionKey == null ) {
			pipeline = toBsonList("aggr. pipeline", "BsonList", table.getPipeline()) ;
		}
		else {
			if ( !table.hasQueryIncrLoadPart() ) {
				Bson filters = getColumnBasedFilter(incrLoadMarker) ;
				// This single stage replaces the table's whole pipeline rather than being added to
				// it.
				pipeline = Collections.singletonList( Aggregates.match(filters)) ;
			}
			else  {
					// The partition text is built only when a partition key exists; otherwise null
					// is passed with the marker.
					String pipelineIncrLoad = table.getPipelineIncrLoad(incrLoadMarker, 
							(partitionKey == null) ? null : partitionKeyForReplacement()
					);
					pipeline = toBsonList("aggr. incr. pipeline", "BsonList", pipelineIncrLoad) ;
			}
		}
		
		MongoCollection<Document> collection = getCollection(table.getCollection());
		
		// Documents are decoded straight into ic3BsonRow instead of Document.
		AggregateIterable<ic3BsonRow> aggregateQuery = collection . aggregate(pipeline, ic3BsonRow.class);
		if ( table.getBatchSize() != null )
			aggregateQuery = aggregateQuery . batchSize(table.getBatchSize()) ;

		if ( table.getAllowDiskUse() != null )
			aggregateQuery = aggregateQuery . allowDiskUse(table.getAllowDiskUse()) ;

		// Rows are pulled from this inherited cursor by the base reader.
		this .result = aggregateQuery . iterator() ;
	}
}
