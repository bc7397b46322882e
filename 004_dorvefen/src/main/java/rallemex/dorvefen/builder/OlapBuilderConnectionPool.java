package rallemex.dorvefen.builder;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Opened connections shared while building a schema: a released connection is kept (per data
 * source) and handed out again instead of opening a new one. close() closes them all.
 */
public class OlapBuilderConnectionPool {

    /**
     * Idle connections are pushed and popped, so the most recently released one for a data source
     * is handed out first.
     */
    private final Map<IOlapBuilderDataSource, Deque<IOlapBuilderConnection>> idleConnections = new HashMap<>();
    /**
     * This holds every connection opened here, idle or handed out. close() relies on it to close
     * even those not released yet.
     */
    private final List<IOlapBuilderConnection> allConnections = new ArrayList<>();

    public synchronized <CONNECTION extends IOlapBuilderConnection> CONNECTION getOrCreateOpenedConnection(OlapRuntimeContext context,
                                                                                                         IOlapBuilderDataSource<CONNECTION> dataSource) throws OlapBuilderErrorException {
        Deque<IOlapBuilderConnection> idle = idleConnections.get(dataSource);
        // Idle connections that were closed or invalidated meanwhile are dropped and closed, and
        // the search goes on to the next one.
        while (idle != null && !idle.isEmpty()) {
            @SuppressWarnings("unchecked")
            CONNECTION connection = (CONNECTION) idle.pop();
            if (!connection.isClosed() && !connection.isInvalid()) {
                return connection;
            }
            allConnections.remove(connection);
            closeQuietly(connection);
        }
        // A new connection is only recorded once open() succeeds. If open() throws, the connection
        // is not in allConnections and close() will not reach it.
        CONNECTION connection = dataSource.createConnection(context, false);
        connection.open(context);
        allConnections.add(connection);
        return connection;
    }

    public synchronized void releaseOpenedConnection(@Nullable IOlapBuilderConnection connection) {
        if (connection == null) {
            return;
        }
        // A connection not opened by this pool, or no longer usable, is closed instead of being
        // kept.
        if (!allConnections.contains(connection) || connection.isClosed() || connection.isInvalid()) {
            allConnections.remove(connection);
            closeQuietly(connection);
            return;
        }
        // The deque is keyed by the connection's own data source, so the next request for that
        // source can reuse it.
        idleConnections.computeIfAbsent(connection.getDataSource(), ds -> new ArrayDeque<>()).push(connection);
    }

    public synchronized void close() {
        for (IOlapBuilderConnection connection : allConnections) {
            closeQuietly(connection);
        }
        // Both collections are emptied, so the pool can hand out new connections after close().
        allConnections.clear();
        idleConnections.clear();
    }

    private static void closeQuietly(IOlapBuilderConnection connection) {
        try {
            connection.close();
        } catch (RuntimeException ex) {
            OlapLoggers.BUILDER.error("[connection pool] could not close connection", ex);
        }
    }
}
