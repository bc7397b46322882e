/*
 * Streams the rows of a MongoDB aggregate table whose columns come from the data. doInit must run
 * first: it runs the table's pipeline on its collection, applies the optional batch size and
 * disk-use settings, and keeps the cursor. Each doNextRow call takes one document and turns it
 * into a row through the decoder, using a column list worked out from the first document and kept
 * for the rest. done closes the cursor before the base cleanup.
 */
package rallemex.dorvefen.builder.mongodb.datatable.aggregate;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableResolvedRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbTableRowReader;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderMongoDbAggregateExTableRowReader extends OlapBuilderMongoDbTableRowReader<OlapBuilderMongoDbAggregateExDataTable> {

	/**
	 * Cursor opened by doInit; it stays null if doInit never ran.
	 */
	private MongoCursor<?> result;
	/**
	 * Filled lazily from the first document and shared by every later row.
	 */
	private List<IOlapBuilderDataColumnDef> columns;

	public OlapBuilderMongoDbAggregateExTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderMongoDbAggregateExDataTable table, String fullNameForEndUser) {
		super(context, connectionPool, maxRowCount, table, fullNameForEndUser);
	}

	@Override
	public void doInit() {
		initConnection();
		
		String collectionName = table.getCollection();
		
		MongoDatabase db = connection.getMongoClient().getDatabase(connection.getDataSource().getDbName());
		MongoCollection<Document> collection = db . getCollection(collectionName);
		// The pipeline text is parsed into BSON stages; the two labels describe it when parsing
		// fails.
		List<Bson> pipeline = toBsonList("aggr. pipeline", "BsonList", table.getPipeline());
		AggregateIterable<?> aggregateQuery = collection . aggregate(pipeline);
		
		// Set only when the table defines it, so the driver defaults apply otherwise.
		if ( table.getBatchSize() != null )
			aggregateQuery = aggregateQuery . batchSize(table.getBatchSize()) ;

		if ( table.getAllowDiskUse() != null )
			aggregateQuery = aggregateQuery . allowDiskUse(table.getAllowDiskUse()) ;

		this.result = aggregateQuery.iterator() ;
	}

	@Nullable
	@Override
	public IOlapBuilderTableRow doNextRow() {
		// Returning null signals the end of the data to the caller.
		if ( !result.hasNext() )
			return null;
			
		Object next = result.next();
		return toBuilderRow(next);
	}

	private IOlapBuilderTableRow toBuilderRow(Object next) {
		if ( next instanceof Document ) {
			return toBuilderRowFromDocument((Document) next) ;
		}
		else {
			throw new RuntimeException("unexpected MongoDB result [" + (next != null ? next.getClass().getName() : "<null>") + "+") ;
		}
	}

	private IOlapBuilderTableRow toBuilderRowFromDocument(final Document document) {
		// columns are discovered from the first document
		if ( columns == null ) {
			// Fields present only in later documents are not read; a column missing from a later
			// document decodes as null.
			columns = table.discoverAllColumns(document) ;
		}
		Comparable[] values = OlapBuilderMongoDbAggregateExTableDecoder.decode(columns, document);
		return new OlapBuilderTableResolvedRow(values) ;
	}
	
	@Override
	public void done() {
		// The null check covers a reader closed without a successful doInit.
		if ( result != null ) {
			// A close failure is swallowed so that super.done still runs.
			try {
				result.close();
			}
			catch( Exception ex ) {
				// ignored
			}
		}
		
		super .done();
	}
}
