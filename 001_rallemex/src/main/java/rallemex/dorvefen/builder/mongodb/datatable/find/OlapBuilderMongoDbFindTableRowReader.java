/*
 * Reads the documents of a find table. doInit opens the connection, picks a filter, applies the
 * projection and any limit or batch size, then stores the cursor in the inherited result.
 * getFilterQuery chooses among three filters: the plain query when there is neither an incremental
 * marker nor a partition key, a column-based filter when the table has no incremental query part,
 * and otherwise that part filled with the marker and partition value. first() fetches one document
 * for column discovery.
 */
package rallemex.dorvefen.builder.mongodb.datatable.find;

import com.dorvefen.bson.ic3BsonRow;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbTableRowReader;

import org.bson.Document;
import org.bson.conversions.Bson;

class OlapBuilderMongoDbFindTableRowReader extends OlapBuilderMongoDbTableRowReader<OlapBuilderMongoDbFindDataTable>
{
    OlapBuilderMongoDbFindTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderMongoDbFindDataTable table, String fullNameForEndUser, IOlapBuilderTablePartitionKey partitionKey)
    {
        super(context, connectionPool, maxRowCount, table, fullNameForEndUser);
        // Full readers pass null here, which the cast lets through, and getFilterQuery then treats
        // the read as unpartitioned.
        this.partitionKey = (OlapBuilderAbstractTablePartitionKey)partitionKey;
    }

    //---------

    static Document first(OlapBuilderMongoDbConnection connection, OlapBuilderMongoDbFindDataTable table)
    {
        MongoDatabase bd = connection.getMongoDataBase();
        MongoCollection<Document> collection = bd.getCollection(table.getCollection());
        // Only the query and projection apply here; limit and batch size are left out because a
        // single document is wanted.
        FindIterable<Document> findQuery = collection.find(toBson("query", table.getQuery()));
        findQuery = findQuery.projection(toBson("projection", table.getProjection()));
        return findQuery.first();
    }

    //---------

    @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
    @Override
    public void doInit()
    {
        initConnection();

        MongoCollection<Document> collection = getCollection(this.table.getCollection());

        Bson filter = getFilterQuery();

        // Documents are decoded into ic3BsonRow rather than Document.
        FindIterable<ic3BsonRow> findQuery = collection.find(filter, ic3BsonRow.class);
        findQuery = findQuery.projection(toBson("projection", this.table.getProjection()));
        // The limit and the batch size below are each applied only when the table sets them.
        if (this.table.getLimit() != null)
        {
            findQuery = findQuery.limit(this.table.getLimit());
        }

        if (this.table.getBatchSize() != null)
        {
            findQuery = findQuery.batchSize(this.table.getBatchSize());
        }

        // The cursor goes into the inherited result, which the base reader consumes.
        this.result = findQuery.iterator();
    }

    //---------

    private Bson getFilterQuery()
    {
        // A missing context counts as no incremental marker.
        Comparable incrLoadMarker = this.context != null ? this.context.getIncrementalLoadMarker(this.table) : null;

        Bson filter;
        // For example, a full load with no stored marker has both values null and uses the plain
        // query.
        if (incrLoadMarker == null && this.partitionKey == null)
        {
            filter = toBson("query", this.table.getQuery());
        }
        else if (!this.table.hasQueryIncrLoadPart())
        {
            // A marker or partition key is present but the table has no incremental query part, so
            // the marker goes to the inherited column-based filter instead.
            filter = getColumnBasedFilter(incrLoadMarker);
        }
        else
        {
            // The template is filled with the marker and the partition value; the "query (incr.)"
            // label tells this filter apart from the plain query.
            filter = toBson("query (incr.)", this.table.getQueryIncrementalLoadPart(incrLoadMarker, partitionKeyForReplacement()));
        }
        return filter;
    }
}
