/*
 * Exports one builder data table or data view as a UTF-8 CSV attachment.
 * executeQueryForPersistentSchema checks that a table name or view name was given, reads a schema
 * clone, resolves the table or view, and returns an attachment reply whose stream callback runs
 * exportTable. exportTable registers a one-task request with the status manager and hands it a
 * SimpleFuture. exportTableEx then streams rows through OpenCSV, writing the header before the
 * first row and checking that future's cancel flag on every row. The status manager's done and
 * completed calls sit in a finally block, so the request is closed after success, failure or
 * cancellation.
 */
package rallemex.dorvefen.ux.builder.queries.datatable.export;

import com.opencsv.CSVWriter;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderSchemaMain;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableHelper;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.request.task.DorveFenTask;
import rallemex.dorvefen.server.request.request.other.DorveFenTableExportCsvServerRequest;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;
import rallemex.dorvefen.ux.builder.model.UxBuilderTableReference;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaService;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentExReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jetbrains.annotations.Nullable;

public class UxExportTableQuery extends UxSchemaBuilderQuery
{
    /**
     * Exactly one of tableName and viewName is set by the constructors; the other is always null.
     */
    @Nullable
    private final UxBuilderTablePathName tableName;
    @Nullable
    private final String                 viewName;

    /**
     * Table variant; viewName stays null, so execution takes the table branch.
     */
    public UxExportTableQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, UxBuilderTablePathName tableName)
    {
        super(meta, requestId, schemaId);
        this.tableName = tableName;
        this.viewName = null;
    }

    /**
     * View variant; an empty viewName is accepted here but rejected with PARAM_MISSING at
     * execution.
     */
    public UxExportTableQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, String viewName)
    {
        super(meta, requestId, schemaId);
        this.tableName = null;
        this.viewName = viewName;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException
    {
        // Repeats the parser's check because a query can also be built directly through the
        // constructors.
        if (tableName == null && CdStringUtils.isEmpty(viewName))
        {
            return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "tableName|viewName"));
        }

        UxBuilderSchemaService service = queryContext.getPersistentSchemaService();
        // The lambda works on a clone of the schema under the given lock, and the attachment
        // callback captures both so the export reads the same lock and schema.
        return service.readSchemaClone(schemaId, -1, (lock, schema) -> {
            final IOlapBuilderTabularDataDef data;

            if (tableName != null)
            {
                // Retrieve the data table
                UxBuilderTableReference table = schema.getDataTable(lock, tableName);
                if (table != null)
                {
                    // The reference carries the table and its data source separately; the source
                    // is attached before export so the rows can be read.
                    table.table.setDataSource(table.dataSource);
                }

                // A missing reference and a reference with a null table both end in the
                // BUILDER_MODEL_NOT_FOUND reply below.
                data = table != null ? table.table : null;
                if (data == null)
                {
                    return UxReply.error(queryContext, CdError.create(UxErrorCode.BUILDER_MODEL_NOT_FOUND, "table", tableName.asErrorInfo()));
                }
            }
            else
            {
                // Retrieve the data view
                data = schema.getDataViewByName(lock, viewName);
                if (data == null)
                {
                    return UxReply.error(queryContext, CdError.create(UxErrorCode.BUILDER_MODEL_NOT_FOUND, "view", viewName));
                }
            }

            // Return the final CSV table
            return new UxAttachmentExReply(data.getName() + ".csv", "text/csv", out -> exportTable(queryContext, out, lock, schema, data));
        });
    }

    /**
     * Builds a CSV-export server request from the schema and table names, wraps it in a single
     * SimpleTask, and reports received, started, tasks generated and submitted to the status
     * manager in that order before exporting.
     */
    private static void exportTable(UxQueryContext context, OutputStream out, UxBuilderSchemaLock lock, UxBuilderSchema schema, IOlapBuilderTabularDataDef table)
    {
        DorveFenRequestStatusManager statusManager = context.getRequestStatusManager();
        String sessionUUID = context.getSessionContext().getSessionId();
        String userName = context.getUserName();
        OlapTenant userTenant = context.getUserTenant();
        OlapRequestId requestId = context.getOlapEngineRequestContext().getRequestId();

        DorveFenTableExportCsvServerRequest request = new DorveFenTableExportCsvServerRequest(requestId, schema.getName(), table.getName());
        DorveFenTask task = new SimpleTask(request);
        List<DorveFenTask> tasks = new ArrayList<>();
        tasks.add(task);

        // SimpleFuture records the current thread, so it must be created on the thread that runs
        // the export; a cancel from elsewhere interrupts that thread.
        SimpleFuture future = new SimpleFuture();

        // This call is outside the try, so if it throws, the done and completed notifications are
        // not sent.
        statusManager.onRequestReceived(sessionUUID, userName, userTenant, request, null);
        try
        {
            statusManager.onRequestProcessingStarted(request);
            statusManager.onRequestTasksGenerated(request, tasks);
            statusManager.onRequestTaskSubmitted(task, future);

            exportTableEx(context, out, future, lock, schema, table);
        }
        finally
        {
            // Runs after normal completion, after an export exception and after a cancellation.
            statusManager.onRequestTaskDone(task);
            statusManager.onRequestProcessingCompleted(sessionUUID, request, null);
        }
    }

    private static void exportTableEx(UxQueryContext context, OutputStream out, SimpleFuture future, UxBuilderSchemaLock lock, UxBuilderSchema schema, IOlapBuilderTabularDataDef table)
    {
        // A view's columns must be solved before getSelectedColumns can list them; tables skip
        // this step.
        if (table instanceof IOlapBuilderDataViewDef)
        {
            // Solve views best effort (UI) so we have the columns
            OlapBuilderSchemaMain.solveViewsColumnsBestEffortUI(true, schema.getDefinition(lock), (IOlapBuilderDataViewDef) table);
        }

        // Neither the writer nor the stream is closed here; they are only flushed through the CSV
        // writer in the finally block.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        try
        {
            // U+FEFF is encoded in UTF-8 as the bytes EF BB BF, which lets spreadsheet tools
            // detect the encoding; if writing it fails, the export continues without it.
            writer.write(0xFEFF); // BOM header
        }
        catch (IOException e)
        {
            // Ignored-exception
        }

        // Uses OpenCSV defaults: comma separator and double-quote quoting.
        CSVWriter csv = new CSVWriter(writer);
        OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
        // A MutableBoolean is used because the row lambda cannot reassign a local variable.
        MutableBoolean isFirst = new MutableBoolean(true);
        try
        {
            OlapBuilderTableHelper.readTabularData(context.getOlapEngineRequestContext(), context.getBuilderSnapshot(), connectionPool, schema.getDefinition(lock), table, row -> {
                // The flag is checked once per row, and the exception aborts the read. A table
                // with no rows never reaches this check and produces no header either.
                if (future.isCancelled())
                {
                    throw new RuntimeException("The CSV export of the table [" + table.getName() + "] has been cancelled");
                }

                // Columns are fetched again for every row, so header and rows use the same
                // selected-column order.
                List<IOlapBuilderDataColumnDef> columns = table.getSelectedColumns();
                if (isFirst.booleanValue())
                {
                    writeHeader(csv, columns);
                    isFirst.setValue(false);
                }

                writeRow(csv, columns, row);
                return true;
            });
        }
        finally
        {
            // flushQuietly pushes buffered CSV text to the stream even when the read failed; the
            // connection pool is closed afterwards.
            csv.flushQuietly();
            connectionPool.close();
        }
    }

    /**
     * Writes one line of column names in selected-column order.
     */
    private static void writeHeader(CSVWriter csv, List<IOlapBuilderDataColumnDef> columns)
    {
        int count = columns.size();
        String[] fields = new String[count];
        for (int cc = 0; cc < count; cc++)
        {
            IOlapBuilderDataColumnDef column = columns.get(cc);
            fields[cc] = column.getName();
        }
        csv.writeNext(fields);
    }

    /**
     * Writes each value's toString; a null value becomes an empty string, so null and empty text
     * look the same in the CSV.
     */
    private static void writeRow(CSVWriter csv, List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row)
    {
        int count = columns.size();
        String[] fields = new String[count];
        for (int cc = 0; cc < count; cc++)
        {
            IOlapBuilderDataColumnDef column = columns.get(cc);
            @SuppressWarnings("rawtypes")
            Comparable nativeValue = row.getJavaNativeDataValue(column);
            fields[cc] = nativeValue != null ? nativeValue.toString() : "";
        }
        csv.writeNext(fields);
    }

    // ================================================================================================================
    // INNER TYPES

    public static class SimpleFuture implements Future
    {
        private final Thread  runningThread;
        /**
         * volatile because cancel may run on another thread while the export thread polls
         * isCancelled per row.
         */
        private volatile boolean cancelled = false;

        public SimpleFuture()
        {
            this.runningThread = Thread.currentThread();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            if (!this.cancelled)
            {
                if (mayInterruptIfRunning && this.runningThread != Thread.currentThread())
                {
                    this.runningThread.interrupt();
                }

                this.cancelled = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean isCancelled()
        {
            return this.cancelled;
        }

        /**
         * isDone stays false even after the export ends, and both get methods return null at once
         * without waiting.
         */
        @Override
        public boolean isDone()
        {
            return false;
        }

        @Override
        public Object get() throws InterruptedException, ExecutionException
        {
            return null;
        }

        @Override
        public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
        {
            return null;
        }
    }

    /**
     * Wraps the export request as the single task reported to the status manager, named
     * "single-task".
     */
    public static class SimpleTask extends DorveFenTask
    {
        protected SimpleTask(DorveFenRequest request)
        {
            super(request, "single-task", null);
        }
    }
}
