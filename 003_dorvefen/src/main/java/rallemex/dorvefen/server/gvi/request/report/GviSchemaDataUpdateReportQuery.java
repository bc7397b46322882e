/*
 * Reports which schemas have had their data change since the timestamps the client last saw. It
 * compares each client-supplied timestamp with the engine's last data-update time. If nothing
 * differs and long polling is on, it registers one listener per schema on the OLAP engine, all
 * sharing one latch, and waits up to the configured number of seconds for any of them to fire. It
 * then unregisters the listeners and compares again. The answer is a one-row, one-column GVI data
 * table whose text cell holds a JSON object keyed by schema name. A server-wide long-polling
 * counter is raised for the whole of each execute call.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.schemas.IOlapEngineSchemaDataUpdatedListener;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchemaDataUpdate;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.utils.GviJsonWriter;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.map.HashedMap;
import org.jetbrains.annotations.Nullable;

public class GviSchemaDataUpdateReportQuery extends GviQuery {

    private final boolean longPolling;

    /**
     * The client's last-known state. Only values() are read, so schema names come from each
     * entry's schema field, never from the map keys.
     */
    private final Map<String, SchemaDataUpdate> schemaDataUpdate;

    public GviSchemaDataUpdateReportQuery(DataSourceParameters dsParameters, String uuid,
                                          boolean longPolling, Map<String, SchemaDataUpdate> schemaDataUpdate) {
        super(dsParameters, uuid);

        this.longPolling = longPolling;
        this.schemaDataUpdate = schemaDataUpdate;
    }

    @Override
    public boolean isMonitored() {
        return false;
    }

    @Override
    @Nullable
    public String getSchema() {
        return null;
    }

    @Override
    public boolean isSchemaWrite() {
        return false;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Schema Data Update";
    }

    @Override
    public GviResponse execute(GviQueryContext queryContext) {
        final DorveFenGviServerRequestContext requestContext = queryContext.getDorveFenServerRequestContext();
        final DorveFenServerApplicationContext appContext = requestContext.getApplicationContext();
        // The counter goes up even when longPolling is false. The decrement in finally brings it
        // back down even if doExecute throws.
        appContext.incrSchemaDataUpdateLongPollingRequest();

        try {
            return doExecute(queryContext);
        } finally {
            appContext.decrSchemaDataUpdateLongPollingRequest();
        }
    }

    private GviResponse doExecute(GviQueryContext queryContext) {
        final OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();
        final OlapEngineComponent engine = engineRequestContext.getOlapEngineComponent();

        // Null means every requested schema still matches the client's timestamp. A non-null map
        // holds only the schemas that changed.
        final Map<String, SchemaDataUpdate> outdated = outdated(engineRequestContext);
        OlapLoggers.GVI_REQUEST.debug("[GVI] schema-update:outdated[" + (outdated != null) + "][longPolling:" + longPolling + "]");

        // If something has already changed, or long polling was not asked for, the response is
        // built at once from the first comparison with no waiting.
        if (outdated == null && longPolling) {
            // The count is one, so the first matching update on any listened schema releases the
            // wait. Later countDown calls on a latch already at zero have no effect.
            final CountDownLatch sync = new CountDownLatch(1);
            final List<SchemaDataUpdatedListener> listeners = setupSchemaListeners(sync);
            final String schemaNames = schemaNames(listeners);

            try {
                OlapLoggers.GVI_REQUEST.debug("[GVI] schema-update:listening[" + schemaNames + "]");

                // Registration sits inside the outer try, so the finally block unregisters the
                // listeners however the wait ends.
                for (SchemaDataUpdatedListener listener : listeners) engine.addSchemaDataUpdatedListener(engineRequestContext.getUserTenant(), listener);
                try {
                    final int timeout = queryContext.getServerProperties().getReportRefreshOnDataUpdateWaitTimeout();
                    OlapLoggers.GVI_REQUEST.debug("[GVI] schema-update:waiting[timeout:" + timeout + "][" + schemaNames + "]");

                    // The boolean from await is ignored. A timeout, an update and an interrupt all
                    // lead to the same re-check below.
                    sync.await(timeout, TimeUnit.SECONDS);
                    OlapLoggers.GVI_REQUEST.debug("[GVI] schema-update:waiting[" + schemaNames + "] done");

                } catch (InterruptedException ex) {
                    OlapLoggers.GVI_REQUEST.debug("[GVI] schema-update:interrupted[" + schemaNames + "]");
                }
            } finally {
                for (SchemaDataUpdatedListener listener : listeners) engine.removeSchemaDataUpdatedListener(engineRequestContext.getUserTenant(), listener);
            }
            OlapLoggers.GVI_REQUEST.debug("[GVI] schema-update:done[" + schemaNames + "]");

            // The comparison is redone to reflect the state after waiting. If the wait timed out
            // with no change, this is null and the client gets an empty JSON object.
            return response(queryContext, outdated(engineRequestContext));
        } else {
            return response(queryContext, outdated);
        }
    }

    /**
     * Joins listener schema names with commas for the debug logs: listeners for "a" and "b" give
     * "a,b".
     */
    private static String schemaNames(List<SchemaDataUpdatedListener> listeners) {
        final StringBuilder names = new StringBuilder();

        for (int ii = 0; ii < listeners.size(); ii++) {
            final SchemaDataUpdatedListener listener = listeners.get(ii);

            if (ii > 0) names.append(",");
            names.append(listener.schemaName);
        }
        return names.toString();
    }

    private List<SchemaDataUpdatedListener> setupSchemaListeners(CountDownLatch sync) {
        final List<SchemaDataUpdatedListener> listeners = new ArrayList<>();

        // Builds one listener per client entry, all counting down the same latch.
        for (SchemaDataUpdate update : schemaDataUpdate.values()) listeners.add(new SchemaDataUpdatedListener(sync, update.schema));
        return listeners;
    }

    private GviResponse response(GviQueryContext queryContext, @Nullable Map<String, SchemaDataUpdate> res) {
        final String json;

        // A null result becomes an empty map, which serializes to "{}".
        if (res == null) res = Collections.emptyMap();
        json = serializeAsJson(res);

        final DataTable table = new DataTable();
        // The table always has exactly this one TEXT column and one row. The client reads the JSON
        // from that single cell.
        table.addColumn(new ColumnDescription("schema-data-timestamp", ValueType.TEXT, "Schema Data Timestamp"));

        final TableRow row = new TableRow();
        row.addCell(json);

        try {
            table.addRow(row);
        } catch (TypeMismatchException ex) {
            // addRow throws if the cell does not match the column type. That case is returned as
            // an INTERNAL_ERROR response instead of a table.
            return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, ex.getMessage()));
        }
        return new GviDataTableResponse(queryContext, dsParameters, table);
    }

    @Nullable
    private Map<String, SchemaDataUpdate> outdated(OlapEngineRequestContext engineRequestContext) {
        Map<String, SchemaDataUpdate> map = null;

        for (SchemaDataUpdate value : this.schemaDataUpdate.values()) {
            final OlapSchemaDataUpdate update = engineRequestContext.getSchemaNullableLastDataUpdate(value.schema);
            // A schema with no recorded update counts as -1 for both timestamps. A client that
            // sent -1 therefore sees no change for it, and any other value reports it as outdated.
            final long schemaLastDataUpdateTimestamp = update != null ? update.schemaLastDataUpdateTimestamp : -1L;
            final long schemaLastRefreshTimestamp = update != null ? update.schemaLastRefreshTimestamp : -1L;

            // Only the data-update timestamp is compared; the client's timestampR is ignored. For
            // example, if the client sent 100 and the server has 120, the schema is reported with
            // 120 and its refresh time. If the client sent 120, it is left out.
            if (schemaLastDataUpdateTimestamp != value.timestamp) {
                // The map is created lazily so that null can tell doExecute that nothing changed.
                if (map == null) map = new HashedMap<>();
                // Entries are keyed by schema name, so two client entries for the same schema
                // collapse into one.
                map.put(value.schema, new SchemaDataUpdate(value.schema, schemaLastDataUpdateTimestamp, schemaLastRefreshTimestamp));
            }
        }
        return map;
    }

    private String serializeAsJson(Map<String, SchemaDataUpdate> res) {
        final GviJsonWriter writer = new GviJsonWriter();
        writer.write("{");

        boolean needComma = false;
        // Each schema becomes a nested object with schema, timestamp and timestampR fields.
        // needComma puts separators only between entries.
        for (SchemaDataUpdate value : res.values()) {
            if (needComma) writer.write(",");

            writer.writeKey(value.schema).write(":").write("{")
                    .write("schema", value.schema)
                    .write(",")
                    .write("timestamp", value.timestamp)
                    .write(",")
                    .write("timestampR", value.timestampR)
                    .write("}")
            ;
            needComma = true;
        }
        writer.write("}");

        return writer.asString();
    }


    /**
     * Holds a schema name with two timestamps. On input, timestamp is the client's last-seen
     * data-update time. On output, timestamp and timestampR are the server's last data-update and
     * last refresh times.
     */
    static public class SchemaDataUpdate {
        public final String schema;
        public final long timestamp;
        public final long timestampR;

        public SchemaDataUpdate(String schema, long timestamp, long timestampR) {
            this.schema = schema;
            this.timestamp = timestamp;
            this.timestampR = timestampR;
        }

        @Override
        public String toString() {
            return schema + " [" + timestamp + "] [" + timestampR + "]";
        }
    }

    /**
     * Non-static inner listener. It is notified of schema updates and counts the latch down only
     * when the notified name equals its own schemaName.
     */
    class SchemaDataUpdatedListener implements IOlapEngineSchemaDataUpdatedListener {
        final CountDownLatch sync;
        final String schemaName;

        public SchemaDataUpdatedListener(CountDownLatch sync, String schemaName) {
            this.sync = sync;
            this.schemaName = schemaName;
        }

        @Override
        public void onSchemaDataUpdated(String schema) {
            if (schemaName.equals(schema)) sync.countDown();
        }
    }
}
