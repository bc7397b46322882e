/*
 * Opens a MongoDB client for a data source, either from its decoded connection string or from
 * server name, port, options, compression and credentials. onOpen creates the client, and
 * getMongoDataBase, openForCheckConnectionEx and getCollectionNames all use it, so onOpen must run
 * first. The database handle is resolved lazily and cached alongside the client. The connection
 * check runs the buildInfo command, and onClose releases the client.
 */
package rallemex.dorvefen.builder.mongodb.datasource;

import com.mongodb.BasicDBObject;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCompressor;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Connection to MongoDB DB
 *
 */
public class OlapBuilderMongoDbConnection
        extends OlapBuilderAbstractConnection<OlapBuilderMongoDbDataSource>
{
    /**
     * Set by onOpen. It stays null until then, so the accessors and queries below need the
     * connection opened first.
     */
    private MongoClient mongoClient;
    
    /**
     * Filled on the first getMongoDataBase call and reused afterwards.
     */
    @Nullable
    private MongoDatabase mongoDatabase;

    
    /**
     * Constructor
     */
    public OlapBuilderMongoDbConnection(OlapBuilderMongoDbDataSource dataSource)
    {
        super(dataSource);
    }

    
    @Nullable
    private static char[] password(@Nullable String password)
    {
        // Credentials take a char array. A null input stays null, which is what createMongoClient
        // passes when the source password was empty.
        return (password != null ? password.toCharArray() : null);
    }
    
    public MongoClient getMongoClient()
    {
        return mongoClient;
    }

    public MongoDatabase getMongoDataBase()
    {
        // Resolving the handle dereferences mongoClient, so this fails if onOpen has not run.
        if (mongoDatabase == null) {
            mongoDatabase = mongoClient.getDatabase(dataSource.getDbName());
        }
        
        return mongoDatabase;
    }
    
    @Override
    @SuppressWarnings("resource")
    protected void openForCheckConnectionEx()
            throws OlapBuilderErrorException
    {
        try {
            // buildInfo needs no collection, and running it forces a round trip to the server. An
            // unreachable server or rejected login therefore surfaces here as a MongoException.
            Bson buildInfo = new BasicDBObject("buildInfo", 1);
            Document commandResult = getMongoDataBase().runCommand(buildInfo);
            commandResult.getString("version");            
        } catch (MongoException ex) {
            OlapLoggers.BUILDER.error("MongoDB connection error", ex);
            
            // Driver failures are logged and rethrown as a builder error carrying only the driver
            // message.
            throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, ex.getMessage());
        }        
    }
    
    @Override
    protected void onOpen(@Nullable OlapRuntimeContext context)
            throws OlapBuilderErrorException
    {
        // The -1 timeout reaches only the data source's getOptions on the field-based path. It is
        // ignored when a connection string is configured.
        mongoClient = createMongoClient(-1);
    }

    private MongoClient createMongoClient(int serverSelectionTimeout)
    {
        OlapBuilderMongoDbDataSource ds = getDataSource();
        
        String database = ds.getDbName();
        
        String userName = ds.getUser();
        // Empty user and password become null. A null user means no credential is built, and a
        // null password reaches the credential factories as null.
        if (CdStringUtils.isEmpty(userName)) {
            userName = null;
        }
        
        String password = ds.getPassword();
        if (CdStringUtils.isEmpty(password)) {
            password = null;
        }
        
        try {
            MongoClient mongoClient;
            
            String connectionString = ds.getDecodedConnectionString();
            // A non-empty connection string takes precedence. User, password, compression, server
            // and port from the data source are then not used at all.
            if (CdStringUtils.isNotEmpty(connectionString)) {
                mongoClient = MongoClients.create(connectionString);
            } else {
                mongoClient = buildMongoClient(ds, database, userName, password, serverSelectionTimeout);
            }
            
            return mongoClient;
        } catch (MongoException ex) {
            OlapLoggers.BUILDER.error("MongoDB connection error", ex);
            
            throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, ex.getMessage());
        }
    }

    @NotNull
    private MongoClient buildMongoClient(OlapBuilderMongoDbDataSource ds, String database, String userName,
            String password, int serverSelectionTimeout)
    {
        MongoClientSettings.Builder clientBuilder = ds.getOptions(MongoClientSettings.builder(),
                serverSelectionTimeout);
        
        MongoCredential credential;
        // Without a user name, no credential is attached here.
        if (userName != null) {
            credential = getCredentials(ds, database, userName, password);
        } else {
            credential = null;
        }

        // The value is matched case-insensitively against "snappy" and "zlib". Any other value
        // leaves the compressor settings from getOptions untouched.
        if ("snappy".equalsIgnoreCase(ds.getCompression())) {
            clientBuilder = clientBuilder.compressorList(
                    Collections.singletonList(MongoCompressor.createSnappyCompressor()));
        }
        
        if ("zlib".equalsIgnoreCase(ds.getCompression())) {
            clientBuilder = clientBuilder.compressorList(
                    Collections.singletonList(MongoCompressor.createZlibCompressor()));
        }
        
        if (credential != null) {
            clientBuilder.credential(credential);
        }

        String connectionString = "mongodb://" + new ServerAddress(ds.getServerName(),
                ds.getPortNumber()).toString();
        MongoClientSettings clientSettings = clientBuilder
                .applyConnectionString(new ConnectionString(connectionString)).build();

        return MongoClients.create(clientSettings);
    }

    private MongoCredential getCredentials(OlapBuilderMongoDbDataSource ds,
            String database, String userName, String password)
    {
        OlapBuilderMongoDbAuth authMechanism = ds.getAuthMechanism();
        
        MongoCredential credentials;
        // X509 and GSSAPI take only the user name. The other mechanisms also pass the configured
        // database as the credential source plus the password. A null mechanism would throw a
        // NullPointerException at the switch.
        switch (authMechanism) {
            case DEFAULT:
                credentials = MongoCredential.createCredential(userName, database, password(password));
                break;
            case SCRAM_SHA_1:
                credentials = MongoCredential.createScramSha1Credential(userName, database, password(password));
                break;
            case CR:
                credentials = MongoCredential.createMongoCRCredential(userName, database, password(password));
                break;
            case X509:
                credentials = MongoCredential.createMongoX509Credential(userName);
                break;
            case GSSAPI:
                credentials = MongoCredential.createGSSAPICredential(userName);
                break;
            case PLAIN:
                credentials = MongoCredential.createPlainCredential(userName, database, password(password));
                break;
            default:
                throw new RuntimeException("internal error: unexpected authentication [" + authMechanism.name() + "]");
        }
        
        return credentials;
    }
    
    @Override
    protected void onClose()
    {
        // mongoClient is still null if onOpen never ran or if createMongoClient threw.
        if (mongoClient != null) {
            mongoClient.close();
        }
    }

    public List<String> getCollectionNames()
    {
        // This looks the database up again rather than using the cached handle. Names are copied
        // into a new list, so an empty database yields an empty list.
        Iterable<String> iter = mongoClient.getDatabase(
                dataSource.getDbName()).listCollectionNames();
        
        List<String> names = new ArrayList<>();
        iter.forEach(name -> names.add(name));
        
        return names;
    }
}
