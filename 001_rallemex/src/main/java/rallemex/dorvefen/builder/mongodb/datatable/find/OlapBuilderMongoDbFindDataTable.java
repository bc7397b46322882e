/*
 * Describes a MongoDB find() table whose settings are bound from XML attributes: query,
 * projection, limit, batch size, options, partition field and an incremental query part. The
 * CdProperty constants describe these settings for editing and mark which ones hold JSON or matter
 * for incremental load or partitioning. The table creates find readers for a full load and for
 * each partition key. It supplies the first matching document for column discovery and, as
 * partition values, the distinct values of the partition field among documents matching the query.
 * Changing the query or projection makes the columns be refreshed.
 */
package rallemex.dorvefen.builder.mongodb.datatable.find;

import com.mongodb.BasicDBObject;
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
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbTableRowReader;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbWithPrototypeDataTable;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

import org.bson.BsonValue;
import org.bson.Document;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "mongoDB-find")
public class OlapBuilderMongoDbFindDataTable extends OlapBuilderMongoDbWithPrototypeDataTable
{
    /**
     * Holds the JSON filter; returning CdJson makes editors treat the value as JSON.
     */
    public static final CdProperty QUERY = new CdReadWriteProperty(OlapBuilderMongoDbFindDataTable.class, "query", false)
    {
        @Override
        public Class<?> getTypeForDefaultEditor()
        {
            return CdJson.class;
        }
    };

    //--------

    public static final CdProperty QUERY_INCRL_PART = new CdReadWriteProperty(OlapBuilderMongoDbFindDataTable.class, "queryIncrLoadPart", false)
    {
        // Marked for both incremental load and partitioning because this filter replaces the plain
        // query once a marker or partition key is present.
        @Override
        public boolean isForIncrLoad()
        {
            return true;
        }

        @Override
        public boolean isForPartitioning()
        {
            return true;
        }

        @Override
        public Class<?> getTypeForDefaultEditor()
        {
            return CdJson.class;
        }
    };

    //--------

    public static final CdProperty PROJECTION = new CdReadWriteProperty(OlapBuilderMongoDbFindDataTable.class, "projection", false)
    {
        @Override
        public Class<?> getTypeForDefaultEditor()
        {
            return CdJson.class;
        }
    };

    //--------
    public static final CdProperty LIMIT = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbFindDataTable.class, "limit", false);

    /**
     * BATCH_SIZE, the LIMIT above and OPTIONS below all belong to the advanced data source group.
     */
    public static final CdProperty BATCH_SIZE = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbFindDataTable.class, "batchSize", false);

    public static final CdProperty OPTIONS = new CdReadWriteProperty("group.dataSourceAdvanced", OlapBuilderMongoDbFindDataTable.class, "options", false);

    //---------

    public static final CdProperty PARTITION_FIELD = new CdReadWriteProperty(OlapBuilderMongoDbFindDataTable.class, "partitionField", false)
    {
        // The partition field affects partitioning only, not incremental load.
        @Override
        public boolean isForPartitioning()
        {
            return true;
        }
    };

    //---------

    @Nullable
    @XmlAttribute(name = "limit", required = false)
    protected Integer limit;

    /**
     * A null batch size, like a null limit, leaves the reader's query unchanged.
     */
    @Nullable
    @XmlAttribute(name = "batchSize", required = false)
    protected Integer batchSize;

    //---------------------

    @Nullable
    @XmlAttribute(name = "query", required = false)
    private String query;

    /**
     * A template that getQueryIncrementalLoadPart fills with the marker and partition value.
     */
    @Nullable
    @XmlAttribute(name = "queryIncrLoadPart", required = false)
    private String queryIncrLoadPart;

    @XmlAttribute(name = "projection", required = false)
    private String projection;

    @XmlAttribute(name = "options", required = false)
    private String options;

    /**
     * A null or empty value turns partitioning off, as hasTablePartitioning shows.
     */
    @XmlAttribute(name = "partitionField", required = false)
    private String partitionField;

    //---------

    @Override
    @Nullable
    public String getPartitioningColumnName()
    {
        return this.partitionField;
    }

    @Nullable
    public String getPartitioningColumnNameX()
    {
        // Returns the same field as getPartitioningColumnName.
        return this.partitionField;
    }

    //---------

    @Override
    public String getInternalFriendlyTypeName()
    {
        return "MongoDB Find Table";
    }

    //---------

    @Nullable
    public String getQuery()
    {
        return this.query;
    }

    @Nullable
    public Integer getLimit()
    {
        return this.limit;
    }

    @Nullable
    public Integer getBatchSize()
    {
        return this.batchSize;
    }

    //---------

    @Override
    public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderMongoDbConnection>, IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection>> getValidator()
    {
        // A new validator is created on every call.
        return new OlapBuilderMongoDbFindDataTableValidator();
    }

    //--------

    @Override
    protected Object findOneForDiscoverColumns(OlapBuilderMongoDbConnection connection)
    {
        // Returns the first document matching the query and projection, or null when the
        // collection has none.
        return OlapBuilderMongoDbFindTableRowReader.first(connection, this);
    }

    //---------

    public String getProjection()
    {
        return this.projection;
    }

    @Override
    public String getOptions()
    {
        return this.options;
    }

    //---------

    @Override
    public void onNewRow(OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow data)
    {
        super.onNewRow(context, partitionKey, rowNb, data);
    }

    //---------

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderMongoDbConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount)
    {
        // A full read passes no partition key and forwards the caller's row limit; users see the
        // source as "MongoDB <name>.find()".
        return new OlapBuilderMongoDbFindTableRowReader(context, connectionPool, maxRowCount, this, "MongoDB " + getName() + ".find()", null);
    }

    //---------

    @Override
    public boolean hasTablePartitioning()
    {
        // Both null and empty strings count as no partition field.
        return CdStringUtils.isNotEmpty(this.partitionField);
    }

    //---------

    @Override
    @Nullable
    public String getQueryIncrementalLoadPart(@Nullable Comparable incrLoadMarker, @Nullable Object partitionValue)
    {
        // The result comes from the inherited addMarkers applied to the raw template and both
        // values.
        return addMarkers(this.queryIncrLoadPart, incrLoadMarker, partitionValue);
    }

    @Override
    public boolean hasQueryIncrLoadPart()
    {
        // Readers switch to the plain query or a column-based filter when this is false.
        return CdStringUtils.isNotEmpty(this.queryIncrLoadPart);
    }

     //---------

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderMongoDbConnection> doCreatePartitionTableRowReaders(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, IOlapBuilderTablePartitionKey partitionKey)
    {
        // Partition readers pass -1 as the row limit, unlike the full reader, and carry their
        // partition key.
        return new OlapBuilderMongoDbFindTableRowReader(context, connectionPool, -1, this, "MongoDB " + getName() + ".find()", partitionKey);
    }

    //---------

    @Override
    protected DistinctIterable<BsonValue> getDistinct(MongoCollection<Document> collection)
    {
        // Partition values are drawn only from documents matching the main query, not the
        // incremental part.
        BasicDBObject bsonQuery = OlapBuilderMongoDbTableRowReader.toBson("query", this.query);
        return collection.distinct(getPartitioningColumnName(), bsonQuery, BsonValue.class);
    }

    //---------

    public String getPartitionField()
    {
        return this.partitionField;
    }

    @Override
    public boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable)
    {
        // The base class decides first; otherwise only a change to the query or the projection
        // text forces a refresh.
        if (super.isRefreshColumnOnUpdate(newTable))
        {
            return true;
        }

        // The cast assumes the updated table is also a find table; Objects.equals treats two null
        // strings as equal.
        OlapBuilderMongoDbFindDataTable tableUpdate = (OlapBuilderMongoDbFindDataTable)newTable;
        return !Objects.equals(this.query, tableUpdate.query)
            || !Objects.equals(this.projection, tableUpdate.projection)
        ;

    }
}
