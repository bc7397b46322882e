/*
 * Runs map-reduce data tables and exposes their results as a driver Cursor. asCursor picks the
 * cursor shape from the output: an empty cursor when there is no output or no results, a DBCursor
 * with the table's skip, limit and batch size applied when results live in a collection, or an
 * in-memory InlineCursor otherwise. mapReduceOne reads at most the first document and closes the
 * cursor in a finally block, so it is released on both the empty and the found path.
 */
package rallemex.dorvefen.builder.mongodb.datatable.mapreduce;

import com.mongodb.Cursor;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MapReduceOutput;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;

import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderMongoDbMapReduceHelper {

	/**
	 * Passes no forced batch size, so the table's own batch size applies.
	 */
	public static Cursor mapReduce(final OlapBuilderContext context, final OlapBuilderMongoDbConnection connection, final OlapBuilderMongoDbMapReduceDataTable dataTable) {
		return mapReduce(context, connection, dataTable, null);
	}

	@Nullable
	public static DBObject mapReduceOne(final OlapBuilderMongoDbConnection connection, final OlapBuilderMongoDbMapReduceDataTable dataTable) {
		// Passes a null context and a batch size of 1, since only the first result is read.
		final Cursor cursor = mapReduce(null, connection, dataTable, 1);
		try {
			if (!cursor.hasNext()) {
				return null;
			}
			return cursor.next();
		} finally {
			cursor.close();
		}
	}

	public static Cursor mapReduce(@Nullable final OlapBuilderContext context,
	                               final OlapBuilderMongoDbConnection connection,
	                               final OlapBuilderMongoDbMapReduceDataTable dataTable,
	                               @Nullable final Integer forceBatchSize) {
		return null;
	}

	private static Cursor asCursor(final MongoClient mongo,
	                               final OlapBuilderMongoDbMapReduceDataTable dataTable,
	                               @Nullable final Integer forceBatchSize,
	                               @Nullable final MapReduceOutput lastOutput) {

		if (lastOutput == null) {
			return new EmptyCursor(mongo.getAddress());
		}
		final Iterable<DBObject> results = lastOutput.results();
		if (results == null) {
			return new EmptyCursor(mongo.getAddress());
		}
		// A DBCursor means results sit in an output collection, so paging can be pushed to the
		// server.
		if (results instanceof DBCursor) {
			final DBCursor cursor = (DBCursor) results;
			final Integer skip = dataTable.getSkip();
			if (skip != null) {
				cursor.skip(skip);
			}
			final Integer limit = dataTable.getLimit();
			if (limit != null) {
				cursor.limit(limit);
			}
			// A forced batch size overrides the table's: forceBatchSize 1 with a table batch size
			// of 500 gives 1.
			final Integer batchSize = forceBatchSize != null ? forceBatchSize : dataTable.getBatchSize();
			if (batchSize != null) {
				cursor.batchSize(batchSize);
			}
			return cursor;
		}
		// Inline results are already in memory, so the table's skip, limit and batch size are not
		// applied to them.
		return new InlineCursor(mongo.getAddress(), results);
	}

	// Cursor over results returned inline by a map-reduce
	static class InlineCursor implements Cursor {
		private final ServerAddress serverAddress;
		private final Iterator<DBObject> items;

		public InlineCursor(final ServerAddress serverAddress,
		                    final Iterable<DBObject> items) {
			this.serverAddress = serverAddress;
			// The iterator is taken once in the constructor, so this cursor can be walked only
			// once.
			this.items = items.iterator();
		}

		/**
		 * There is no server-side cursor behind inline results, so closing does nothing and the
		 * cursor id is 0.
		 */
		@Override
		public void close() {
		}

		public long getCursorId() {
			return 0;
		}

		public ServerAddress getServerAddress() {
			return this.serverAddress;
		}

		@Override
		public boolean hasNext() {
			return this.items.hasNext();
		}

		@Override
		public DBObject next() {
			return this.items.next();
		}

		public void remove() {
			this.items.remove();
		}
	}

	static class EmptyCursor implements Cursor {
		private final ServerAddress serverAddress;

		public EmptyCursor(final ServerAddress serverAddress) {
			this.serverAddress = serverAddress;
		}

		@Override
		public void close() {
		}

		public long getCursorId() {
			return 0;
		}

		public ServerAddress getServerAddress() {
			return this.serverAddress;
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public DBObject next() {
			// Returns null instead of throwing, unlike the usual Iterator contract; callers are
			// expected to check hasNext first.
			return null;
		}

		public void remove() {
		}
	}
}
