/*
 * Produces one row per distinct value of a field in a collection, optionally narrowed by the
 * table's JSON query. buildQuery assembles the driver's distinct query, and doInit and
 * firstNotNull both use it: doInit keeps the cursor for reading, while firstNotNull returns the
 * first non-null value through a caller's connection. doNextRow wraps each value in a row that
 * converts it to the type of whichever column is asked for. init turns driver failures into
 * builder errors.
 */
package rallemex.dorvefen.builder.mongodb.datatable.distinct;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoException;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.mongodb.common.OlapBuilderMongoDbHelper;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbTableRowReader;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;

import java.io.Serializable;

import org.bson.BsonValue;
import org.bson.Document;
import org.jetbrains.annotations.Nullable;

class OlapBuilderMongoDbDistinctTableRowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderMongoDbDistinctDataTable, OlapBuilderMongoDbConnection>
{
    /**
     * Set by doInit and consumed one value per doNextRow call, so doNextRow must not run before
     * doInit.
     */
    private MongoCursor<BsonValue> iterator;

    //---------

    OlapBuilderMongoDbDistinctTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderMongoDbDistinctDataTable table, String fullNameForEndUser)
    {
        super(context, connectionPool, maxRowCount, table, fullNameForEndUser);
    }

    //---------

    static BsonValue firstNotNull(OlapBuilderMongoDbConnection connection, OlapBuilderMongoDbDistinctDataTable table)
    {
        // Returns the first non-null distinct value, or null when the collection yields none.
        MongoDatabase bd = connection.getMongoDataBase();
        MongoCollection<Document> collection = bd.getCollection(table.getCollection());
        DistinctIterable<BsonValue> distinctQuery = buildQuery(table, collection);
        MongoCursor<BsonValue> iter = distinctQuery.iterator();
        while (iter.hasNext())
        {
            BsonValue val = iter.next();
            // Null entries are skipped so the caller gets a real value or none at all.
            if (val != null)
            {
                iter.close();
                return val;
            }
        }
        return null;
    }

    private static DistinctIterable<BsonValue> buildQuery(OlapBuilderMongoDbDistinctDataTable table, MongoCollection<Document> collection)
    {
        // The filter comes from the table's query string via the shared toBson, and
        // BsonValue.class keeps each distinct value in raw BSON form for later conversion.
        DistinctIterable<BsonValue> query = collection.distinct(table.getFieldName(), toBson("query", table.getQuery()), BsonValue.class);
        // The batch size is applied only when set; otherwise the driver's default stays in effect.
        if (table.getBatchSize() != null)
        {
            query = query.batchSize(table.getBatchSize());
        }
        return query;
    }

    private static BasicDBObject toBson(String fieldName, String bson)
    {
        // Delegates to the find-style reader's parser, so distinct and find tables turn their JSON
        // strings into filters the same way.
        return OlapBuilderMongoDbTableRowReader.toBson(fieldName, bson);
    }

    //---------

    @Override
    public boolean isRowSafe()
    {
        return true;
    }

    //---------

    @Override
    public void init()
    {
        // As the other MongoDB readers: a driver error (e.g. no server) is reported as a builder error.
        try {
            super.init();
        } catch (MongoException ex) {
            throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.UNEXPECTED_ERROR, new Serializable[]{ex.getMessage()});
        }
    }

    @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
    @Override
    public void doInit()
    {
        initConnection();
        MongoDatabase bd = this.connection.getMongoDataBase();
        MongoCollection<Document> collection = bd.getCollection(this.table.getCollection());
        DistinctIterable<BsonValue> distinctQuery = buildQuery(this.table, collection);
        // The opened cursor is kept in the field and drained row by row by doNextRow.
        this.iterator = distinctQuery.iterator();
    }

    @Override
    @Nullable
    public IOlapBuilderTableRow doNextRow()
    {
        // An exhausted cursor returns null, which ends the read.
        if (!this.iterator.hasNext())
        {
            return null; //--=
        }

        BsonValue bsonValue = this.iterator.next();
        return new IOlapBuilderTableRow()
        {
            // The single distinct value is captured once and shared by every column of the row.
            final BsonValue value = bsonValue;

            @Nullable
            @Override
            public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef column)
            {
                // Conversion follows the requested column's type, so the same value can serve
                // columns declared with different types.
                return OlapBuilderMongoDbHelper.toValue(column.getType(), this.value);
            }
        };
    }
}
