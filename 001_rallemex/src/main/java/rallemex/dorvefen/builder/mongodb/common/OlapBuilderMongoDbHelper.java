/*
 * Turns user-supplied text into MongoDB driver objects and maps BSON values onto the builder's
 * input types. A table of named integer options, filled once at class load, backs three steps:
 * getDefaultSetting prints the names as a properties template, validate checks a properties text
 * against the table without applying it, and applySettings applies one option to a
 * MongoClientSettings builder. The JSON helpers parse query text with the legacy driver parser
 * into one DBObject or a list of them, turning failures into builder errors tagged with the
 * caller's kind. toType, toValue and toNativeValue translate single BsonValues, either through a
 * chosen input type or straight from the BSON type.
 */
package rallemex.dorvefen.builder.mongodb.common;

import com.dorvefen.bson.decoder.ic3BsonDateTimeDecoder;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.MongoClientSettings;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.ServerSettings;
import com.mongodb.connection.SocketSettings;
import com.mongodb.connection.SslSettings;
import com.mongodb.util.JSON;

import rallemex.common.exception.programming.CdUnsupportedSwitchTypeException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bson.BsonValue;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers.
 */
public abstract class OlapBuilderMongoDbHelper {
    /**
     * Name of the one option that getDefaultSetting writes as active, with 5000; every other
     * option appears commented out.
     */
    public static final String CLUSTER_SERVER_SELECTION_TIMEOUT = "cluster.serverSelectionTimeout";

    /**
     * Maps each accepted option name to a setter on the driver settings builder; its keys are the
     * only names validate accepts and applySettings can apply. Written only in the static block
     * below.
     */
    private static Map<String, BiConsumer<MongoClientSettings.Builder, Integer>> options = new HashMap<>();

    static {
        // Every time-valued option hands its integer to the driver as milliseconds; size options
        // pass it as a plain count.
        options.put(CLUSTER_SERVER_SELECTION_TIMEOUT,
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToClusterSettings((ClusterSettings.Builder clusterBuilder) -> clusterBuilder.serverSelectionTimeout(value, TimeUnit.MILLISECONDS)));

        options.put("cluster.localThreshold",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToClusterSettings((ClusterSettings.Builder clusterBuilder) -> clusterBuilder.localThreshold(value, TimeUnit.MILLISECONDS)));

        options.put("cluster.maxWaitQueueSize",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToClusterSettings((ClusterSettings.Builder clusterBuilder) -> clusterBuilder.maxWaitQueueSize(value)));


        options.put("pool.maxSize",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToConnectionPoolSettings((ConnectionPoolSettings.Builder poolBuilder) -> poolBuilder.maxSize(value)));

        options.put("pool.maintenanceFrequency",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToConnectionPoolSettings((ConnectionPoolSettings.Builder poolBuilder) -> poolBuilder.maintenanceFrequency(value, TimeUnit.MILLISECONDS)));

        options.put("pool.maintenanceInitialDelay",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToConnectionPoolSettings((ConnectionPoolSettings.Builder poolBuilder) -> poolBuilder.maintenanceInitialDelay(value, TimeUnit.MILLISECONDS)));

        options.put("pool.maxConnectionIdleTime",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToConnectionPoolSettings((ConnectionPoolSettings.Builder poolBuilder) -> poolBuilder.maxConnectionIdleTime(value, TimeUnit.MILLISECONDS)));

        options.put("pool.maxConnectionLifeTime",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToConnectionPoolSettings((ConnectionPoolSettings.Builder poolBuilder) -> poolBuilder.maxConnectionLifeTime(value, TimeUnit.MILLISECONDS)));

        options.put("pool.maxWaitQueueSize",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToConnectionPoolSettings((ConnectionPoolSettings.Builder poolBuilder) -> poolBuilder.maxWaitQueueSize(value)));

        options.put("pool.maxWaitTime",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToConnectionPoolSettings((ConnectionPoolSettings.Builder poolBuilder) -> poolBuilder.maxWaitTime(value, TimeUnit.MILLISECONDS)));

        options.put("pool.minSize",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToConnectionPoolSettings((ConnectionPoolSettings.Builder poolBuilder) -> poolBuilder.minSize(value)));

        options.put("socket.connectTimeout",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToSocketSettings((SocketSettings.Builder socketBuilder) -> socketBuilder.connectTimeout(value, TimeUnit.MILLISECONDS)));

        options.put("socket.readTimeout",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToSocketSettings((SocketSettings.Builder socketBuilder) -> socketBuilder.readTimeout(value, TimeUnit.MILLISECONDS)));

        options.put("socket.receiveBufferSize",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToSocketSettings((SocketSettings.Builder socketBuilder) -> socketBuilder.receiveBufferSize(value)));

        options.put("socket.sendBufferSize",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToSocketSettings((SocketSettings.Builder socketBuilder) -> socketBuilder.sendBufferSize(value)));

        options.put("server.heartbeatFrequency",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToServerSettings((ServerSettings.Builder serverBuilder) -> serverBuilder.heartbeatFrequency(value, TimeUnit.MILLISECONDS)));

        options.put("server.minHeartbeatFrequency",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToServerSettings((ServerSettings.Builder serverBuilder) -> serverBuilder.minHeartbeatFrequency(value, TimeUnit.MILLISECONDS)));

        // The integer is read as a flag: 0 gives false and any other number true, so ssl.enabled =
        // 1 turns SSL on.
        options.put("ssl.enabled",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToSslSettings((SslSettings.Builder sslBuilder) -> sslBuilder.enabled(value != null && value != 0)));

        options.put("ssl.invalidHostNameAllowed",
                    (BiConsumer<MongoClientSettings.Builder, Integer>) (builder, value) -> builder.applyToSslSettings((SslSettings.Builder sslBuilder) -> sslBuilder.invalidHostNameAllowed(value != null && value != 0)));
    }

    /**
     * An unknown name finds no entry, so accept is called on null and throws NullPointerException;
     * validate is where unknown names are reported as builder errors instead.
     */
    public static void applySettings(MongoClientSettings.Builder builder, String name, int value) {
        options.get(name).accept(builder, value);
    }

    /**
     * Builds a properties-format template: a header, a blank line, then one line per option. Only
     * the server selection timeout is active, as "cluster.serverSelectionTimeout =  5000"; the
     * rest read like "# pool.maxSize =". Properties treats # lines as comments and drops the space
     * before 5000, so validate accepts this text as one entry with value 5000.
     */
    public static String getDefaultSetting() {
        final StringBuilder defaultOptions = new StringBuilder();
        defaultOptions.append("# All times in milliseconds and 0 for false\n");
        defaultOptions.append("\n");

        // HashMap iteration order is unspecified, so names are sorted to give the same template on
        // every call.
        options.keySet().stream().sorted().forEach(s -> {
            if (s.equals(OlapBuilderMongoDbHelper.CLUSTER_SERVER_SELECTION_TIMEOUT)) {
                defaultOptions.append(s).append(" = ").append(" 5000").append("\n");
            } else {
                defaultOptions.append("# ").append(s).append(" =").append("\n");
            }
        });
        return defaultOptions.toString();
    }

    /**
     * Checks options text without applying it; null or empty input passes. Otherwise it is loaded
     * as Java properties, each key must be in the option table and each value must parse as an
     * Integer: "pool.maxSize = 50" passes, while "50ms", "5000000000" (beyond int range) or the
     * unknown key "pool.size" fail. Properties.load keeps only the last of duplicate keys, so
     * earlier duplicates are not checked.
     */
    public static void validate(@Nullable String properties) {
        if (CdStringUtils.isEmpty(properties)) {
            return;
        }

        try {
            final Properties asProperties = new Properties();
            asProperties.load(new StringReader(properties));

            for (Map.Entry<Object, Object> entry : asProperties.entrySet()) {
                final String name = (String) entry.getKey();
                final String value = (String) entry.getValue();

                final BiConsumer<MongoClientSettings.Builder, Integer> method = options.get(name);
                if (method == null) {
                    throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR,
                                                        new Serializable[]{"unknown connection option [" + name + ']'});
                }

                // Called only for its exception; a leading sign is accepted, so "-1" passes for
                // any option.
                try {
                    //noinspection ResultOfMethodCallIgnored
                    Integer.valueOf(value);
                } catch (NumberFormatException ex) {
                    throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR,
                                                        new Serializable[]{"option [" + name + "] value has to be an integer [" + value + ']'});
                }
            }
        } catch (IOException | RuntimeException ex) {
            // Any IOException from load or RuntimeException raised inside the try is logged and
            // reported as a builder error carrying the original message.
            OlapLoggers.BUILDER.error("MongoDB connection options error", ex);
            throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{ex.getMessage()});
        }
    }

    /**
     * Null or empty text yields null, not an empty object. Text that fails to parse, or parses to
     * something other than a DBObject such as a bare number, raises a JSON_ERROR builder error
     * naming kind, which is used only in messages.
     */
    @Nullable
    public static DBObject asDBObject(String kind, @Nullable String value) {
        final String json = CdStringUtils.isNotEmpty(value) ? value : null;
        if (json == null) {
            return null;
        }

        try {
            Object bson = JSON.parse(value);
            return (DBObject) bson;
        } catch (RuntimeException ex) {
            OlapBuilderMongoDbLoggers.GENERAL.error("[MongoDB] unexpected JSON (" + kind + ") error", ex);

            throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.JSON_ERROR, new Serializable[]{kind, ex.getMessage()});
        }
    }

    /**
     * Returns an empty list, not null, for null or empty text. After trimming, each missing outer
     * bracket is added on its own, so "{a:1},{b:2}" becomes "[{a:1},{b:2}]", a single "{a:1}"
     * gives a one-element list, and "[{a:1}" also parses.
     */
    public static List<DBObject> asDBObjectList(String kind, @Nullable String value) {
        final String json = CdStringUtils.isNotEmpty(value) ? value : null;
        if (json == null) {
            return new ArrayList<>();
        }

        value = value.trim();
        if (!value.startsWith("[")) {
            value = '[' + value;
        }
        if (!value.endsWith("]")) {
            value = value + ']';
        }

        try {
            final Object bson = JSON.parse(value);
            if (!(bson instanceof BasicDBList)) {
                throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.JSON_ERROR, new Serializable[]{kind, "not an array of objects"});
            }

            final List<DBObject> result = new ArrayList<>();

            final BasicDBList items = (BasicDBList) bson;
            // The first element that is not a DBObject, for example the 1 in "[{a:1}, 1]", ends
            // parsing with a JSON_ERROR.
            for (Object item : items) {
                if (item instanceof DBObject) {
                    result.add((DBObject) item);
                    continue;
                }

                throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.JSON_ERROR, new Serializable[]{kind, "not an array of objects"});
            }

            return result;
        } catch (RuntimeException ex) {
            OlapBuilderMongoDbLoggers.GENERAL.error("[MongoDB] unexpected JSON (" + kind + ") error", ex);

            throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.JSON_ERROR, new Serializable[]{kind, ex.getMessage()});
        }
    }

    /**
     * Infers the input type from the BSON type; a null argument or an unlisted type such as
     * ObjectId, document or array gives null. BSON null maps to STRING, and TIMESTAMP and INT64
     * both map to LONG.
     */
    public static OlapBuilderInputType toType(BsonValue value) {
        if (value == null) {
            return null;
        }

        switch (value.getBsonType()) {
            case DOUBLE:
                return OlapBuilderInputType.DOUBLE;

            case STRING:
                return OlapBuilderInputType.STRING;

            case BOOLEAN:
                return OlapBuilderInputType.BOOLEAN;

            case TIMESTAMP:
                return OlapBuilderInputType.LONG;

            case DATE_TIME:
                return OlapBuilderInputType.DATETIME;

            case NULL:
                return OlapBuilderInputType.STRING;

            case INT32:
                return OlapBuilderInputType.INTEGER;

            case INT64:
                return OlapBuilderInputType.LONG;

            case DECIMAL128:
                return OlapBuilderInputType.DOUBLE;
        }

        return null;
    }

    /**
     * Converts by the chosen input type, so the BSON type must fit it: asking INTEGER of an INT64
     * value makes asInt32 throw BsonInvalidOperationException. A null value returns null for any
     * type; a type without a case throws CdUnsupportedSwitchTypeException.
     */
    public static Comparable toValue(OlapBuilderInputType type, BsonValue value) {
        if (value == null) {
            return null;
        }

        switch (type) {
            case DOUBLE:
                // Decimal128 goes through BigDecimal to a double, so digits beyond a double's
                // precision are lost.
                if (value.isDecimal128()) {
                    return value.asDecimal128().getValue().bigDecimalValue().doubleValue();
                }
                return value.asDouble().doubleValue();

            case INTEGER:
                return value.asInt32().intValue();

            case STRING:
                return value.asString().getValue();

            case DATETIME:
            case DATE:
                return ic3BsonDateTimeDecoder.toJodaDateTime(value.asDateTime().getValue());

            case BOOLEAN:
                return value.asBoolean().getValue();

            // FLOAT and SHORT yield a Double and an Integer, not narrower types.
            case FLOAT:
                return value.asDouble().doubleValue();

            case SHORT:
                return value.asInt32().intValue();

            case LONG:
                // A timestamp is returned as its raw 64-bit value, seconds in the high 32 bits and
                // the increment in the low 32, matching toType's TIMESTAMP to LONG mapping.
                if (value.isTimestamp()) {
                    return value.asTimestamp().getValue();
                }
                return value.asInt64().longValue();

            case UPPERCASE_STRING:
                return value.asString().getValue().toUpperCase();
        }

        throw new CdUnsupportedSwitchTypeException(type);
    }

    /**
     * Converts using the value's own BSON type; BSON null and a null argument both give null.
     * Unlike toType, DECIMAL128 has no case here and throws CdUnsupportedSwitchTypeException like
     * any other unlisted type.
     */
    public static Comparable toNativeValue(BsonValue value) {
        if (value == null) {
            return null;
        }

        switch (value.getBsonType()) {
            case DOUBLE:
                return value.asDouble().getValue();

            case STRING:
                return value.asString().getValue();

            case BOOLEAN:
                return value.asBoolean().getValue();

            case TIMESTAMP:
                return value.asTimestamp().getValue();

            case DATE_TIME:
                return ic3BsonDateTimeDecoder.toJodaDateTime(value.asDateTime().getValue());

            case NULL:
                return null;

            case INT32:
                return value.asInt32().getValue();

            case INT64:
                return value.asInt64().getValue();
        }

        throw new CdUnsupportedSwitchTypeException(value.getBsonType());
    }
}
