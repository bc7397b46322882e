/*
 * Turns a map-reduce command document into a driver MapReduceCommand and runs it against the given
 * database. The static mapReduce entry point calls create, which reads the required keys
 * (mapReduce, map, reduce, out) and the optional query into an immutable instance. It then looks
 * up the input collection, builds the command, and layers the optional settings (finalize, sort,
 * limit, scope, jsMode, verbose, bypassDocumentValidation, db, maxTimeMS) on top. The private
 * typed accessors do all field reading and throw OlapBuilderErrorException when a value has the
 * wrong type or a required one is absent, so a malformed document fails before anything is sent to
 * the server.
 */
package rallemex.dorvefen.builder.mongodb.datatable.mapreduce;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MapReduceCommand;
import com.mongodb.MapReduceCommand.OutputType;
import com.mongodb.MapReduceOutput;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderMongoDbMapReduceData {
	private final String            inputCollectionName;
	private final String            map;
	private final String            reduce;
	/**
	 * Target collection name taken from the "out" option; it is the empty string when the output
	 * is inline.
	 */
	private final String            outputCollection;
	/**
	 * Output mode derived from the "out" option by asOutputType, kept consistent with
	 * outputCollection because both check the same keys in the same order.
	 */
	private final OutputType        type;
	/**
	 * Filter document from the "query" key, or null when the command document has none.
	 */
	@Nullable
	private final DBObject          query;

	public OlapBuilderMongoDbMapReduceData(final String inputCollectionName,
	                                       final String map,
	                                       final String reduce,
	                                       final String outputCollection,
	                                       final OutputType type,
	                                       final @Nullable DBObject query) {
		this.inputCollectionName = inputCollectionName;
		this.map = map;
		this.reduce = reduce;
		this.outputCollection = outputCollection;
		this.type = type;
		this.query = query;
	}

	/**
	 * Parses the document with create, resolves the input collection named by its "mapReduce" key,
	 * and builds and runs the command, returning the driver's output. Any parsing error is thrown
	 * before the collection is touched.
	 */
	public static MapReduceOutput mapReduce(final DB mongoDB,
	                                        final DBObject object) {
		// The guard keeps the document from being turned into a string when debug logging is off.
		if (OlapLoggers.BUILDER_MONGODB.isDebugEnabled()) {
			OlapLoggers.BUILDER_MONGODB.debug("[MongoDB] mapReduce (json): " + object.toString());
		}
		final OlapBuilderMongoDbMapReduceData data = OlapBuilderMongoDbMapReduceData.create(object);
		final DBCollection inputCollection = mongoDB.getCollection(data.inputCollectionName);
		if (inputCollection == null) {
			throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR,
			                                    new Serializable[]{"the mapReduce collection [" + data.inputCollectionName + "] does not exist"});
		}
		final MapReduceCommand command = new MapReduceCommand(inputCollection,
		                                                      data.map,
		                                                      data.reduce,
		                                                      data.outputCollection,
		                                                      data.type,
		                                                      data.query);
		// Optional settings are read only after the core command exists; a wrong-typed value still
		// throws here, before the command is executed.
		final String finalize = asOptionalString(object, "finalize");
		final DBObject sort = asOptionalObject(object, "sort");
		// An absent limit becomes 0.
		final int limit = asOptionalInteger(object, "limit");
		final Map<String, Object> scope = asOptionalMap(object, "scope");
		final Boolean jsMode = asOptionalBoolean(object, "jsMode");
		final Boolean verbose = asOptionalBoolean(object, "verbose");
		final Boolean bypassDocumentValidation = asOptionalBoolean(object, "bypassDocumentValidation");
		final String outputDB = asOptionalString(object, "db");
		// Read through the int accessor and widened to long, so an absent maxTimeMS is passed as 0
		// milliseconds.
		final long maxTimeMS = asOptionalInteger(object, "maxTimeMS");
		command.setFinalize(finalize);
		command.setSort(sort);
		command.setLimit(limit);
		command.setScope(scope);
		command.setJsMode(jsMode);
		// Verbose is applied only when the document sets it, so the command keeps its own default
		// otherwise; the other optional values are passed to the command even when null.
		if (verbose != null) {
			command.setVerbose(verbose);
		}
		command.setBypassDocumentValidation(bypassDocumentValidation);
		command.setOutputDB(outputDB);
		command.setMaxTime(maxTimeMS, TimeUnit.MILLISECONDS);
		if (OlapLoggers.BUILDER_MONGODB.isDebugEnabled()) {
			OlapLoggers.BUILDER_MONGODB.debug("[MongoDB] mapReduce ( cmd): " + command.toString());
		}
		return inputCollection.mapReduce(command);
	}

	/**
	 * Reads the required fields and the optional query into a new instance; a missing or
	 * non-string mapReduce, map or reduce, or a missing or unrecognised "out", throws instead of
	 * returning.
	 */
	public static OlapBuilderMongoDbMapReduceData create(final DBObject object) {
		final String collection = asString(object, "mapReduce");
		final String map = asString(object, "map");
		final String reduce = asString(object, "reduce");
		final String outputCollection = asOutputCollection(object);
		final OutputType outputType = asOutputType(object);
		final DBObject query = asOptionalObject(object, "query");
		return new OlapBuilderMongoDbMapReduceData(collection,
		                                           map,
		                                           reduce,
		                                           outputCollection,
		                                           outputType,
		                                           query);
	}

	/**
	 * Returns the value only when it is a String. A missing key and an explicit null both give the
	 * "not specified" error; any other type gives "must be a string".
	 */
	private static String asString(final DBObject object,
	                               final String key) {
		final Object item = object.get(key);
		if (item instanceof String) {
			return (String) item;
		}
		if (item == null) {
			throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the [" + key + "] is not specified"});
		}
		throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the [" + key + "] must be a string"});
	}

	/**
	 * Same as asString, except that a missing or null value yields null instead of an error.
	 */
	@Nullable
	private static String asOptionalString(final DBObject object,
	                                       final String key) {
		final Object item = object.get(key);
		if (item instanceof String) {
			return (String) item;
		}
		if (item == null) {
			return null;
		}
		throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the [" + key + "] must be a string"});
	}

	@Nullable
	private static Boolean asOptionalBoolean(final DBObject object,
	                                         final String key) {
		final Object item = object.get(key);
		if (item instanceof Boolean) {
			return (Boolean) item;
		}
		if (item == null) {
			return null;
		}
		throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the [" + key + "] must be a boolean"});
	}

	/**
	 * Accepts Long, Integer or Byte and narrows with intValue, so a Long of 4294967297 (2^32 + 1)
	 * becomes 1. Double and other numeric types are rejected, and an absent key gives 0.
	 */
	private static int asOptionalInteger(final DBObject object,
	                                     final String key) {
		final Object item = object.get(key);
		if (item instanceof Long || item instanceof Integer || item instanceof Byte) {
			return ((Number) item).intValue();
		}
		if (item == null) {
			return 0;
		}
		throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the [" + key + "] must be a integer"});
	}

	/**
	 * A plain string "out" means replace into that collection. For a document, the first key
	 * present in the order inline, replace, merge, reduce wins: {merge: "a", reduce: "b"} gives
	 * MERGE. A document with none of these keys, or any other type, throws.
	 */
	private static OutputType asOutputType(final DBObject object) {
		final Object out = object.get("out");
		if (out == null) {
			throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the out option is not specified"});
		}
		if (out instanceof String) {
			return OutputType.REPLACE;
		}
		if (out instanceof DBObject) {
			final DBObject outItem = (DBObject) out;
			if (outItem.containsField("inline")) {
				return OutputType.INLINE;
			}
			if (outItem.containsField("replace")) {
				return OutputType.REPLACE;
			}
			if (outItem.containsField("merge")) {
				return OutputType.MERGE;
			}
			if (outItem.containsField("reduce")) {
				return OutputType.REDUCE;
			}
		}
		throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the out option is invalid (type)"});
	}

	/**
	 * Mirrors asOutputType's key order so the returned name matches the chosen mode. The value
	 * under replace, merge or reduce must itself be a string: {replace: {...}} fails inside
	 * asString.
	 */
	private static String asOutputCollection(final DBObject object) {
		final Object out = object.get("out");
		if (out == null) {
			throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the out option is not specified"});
		}
		if (out instanceof String) {
			return (String) out;
		}
		if (out instanceof DBObject) {
			DBObject outItem = (DBObject) out;
			// inline output has no target collection
			if (outItem.containsField("inline")) {
				return "";
			}
			if (outItem.containsField("replace")) {
				return asString(outItem, "replace");
			}
			if (outItem.containsField("merge")) {
				return asString(outItem, "merge");
			}
			if (outItem.containsField("reduce")) {
				return asString(outItem, "reduce");
			}
		}
		throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the out option is invalid (type)"});
	}

	/**
	 * Only a DBObject passes; a missing or null key gives null and any other type throws.
	 */
	@Nullable
	private static DBObject asOptionalObject(final DBObject object,
	                                         final String key) {
		final Object item = object.get(key);
		if (item instanceof DBObject) {
			return (DBObject) item;
		}
		if (item == null) {
			return null;
		}
		throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the [" + key + "] must be a document"});
	}

	/**
	 * Accepts any Map, so a BasicDBObject scope passes because it extends LinkedHashMap. The cast
	 * is unchecked, so the keys are taken to be strings without checking.
	 */
	@Nullable
	private static Map<String, Object> asOptionalMap(final DBObject object,
	                                                 final String key) {
		final Object item = object.get(key);
		if (item instanceof Map<?, ?>) {
			return (Map<String, Object>) item;
		}
		if (item == null) {
			return null;
		}
		throw new OlapBuilderErrorException(OlapBuilderMongoDbErrorCode.ERROR, new Serializable[]{"the [" + key + "] must be a document"});
	}

	public String getMap() {
		return map;
	}

	public String getReduce() {
		return reduce;
	}
}
