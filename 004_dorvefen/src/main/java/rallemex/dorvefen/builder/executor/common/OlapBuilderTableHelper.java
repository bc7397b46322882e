package rallemex.dorvefen.builder.executor.common;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderDataTableBrowsingContext;
import rallemex.dorvefen.builder.OlapBuilderSchemaMain;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Reads all the rows of a table or view of a schema (e.g. to export them), outside of any schema
 * build.
 */
public final class OlapBuilderTableHelper {

    private OlapBuilderTableHelper() {
    }

    /**
     * The consumer gets the rows one by one (in order); the reading stops once it returns false.
     */
    public static void readTabularData(OlapEngineRequestContext requestContext, @Nullable String builderSnapshot, OlapBuilderConnectionPool connectionPool,
                                       IOlapBuilderSchemaDef schemaDef, IOlapBuilderTabularDataDef tabularData, Predicate<IOlapBuilderTableRow> rowConsumer) {
        if (OlapLoggers.BUILDER.isDebugEnabled()) {
            OlapLoggers.BUILDER.debug("[table] reading [" + tabularData.getName() + "] (snapshot : " + builderSnapshot + ")");
        }
        if (tabularData instanceof IOlapBuilderDataViewDef view) {
            try {
                OlapBuilderSchemaMain.solveViewsColumnsBestEffortUI(true, schemaDef, view);
            } catch (Exception ex) {
                throw new RuntimeException("could not setup the view [" + tabularData.getName() + "] : " + ex.getMessage(), ex);
            }
        }
        RowListener listener = new RowListener(tabularData, rowConsumer);
        tabularData.addListener(listener);
        requestContext.setupBuilderLoadExecutors(true);
        try {
            OlapBuilderContext context = new OlapBuilderDataTableBrowsingContext(requestContext, builderSnapshot);
            OlapBuilderTableProcessingHelper.processTables(context, connectionPool, OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER,
                                                           tabularData.getUnderlyingTables());
        } finally {
            requestContext.releaseBuilderLoadExecutors(true);
            tabularData.removeListener(listener);
        }
    }

    private static final class RowListener extends OlapBuilderAbstractTableListener {
        private final IOlapBuilderTabularDataDef tabularData;
        private final Predicate<IOlapBuilderTableRow> rowConsumer;
        private boolean done;

        RowListener(IOlapBuilderTabularDataDef tabularData, Predicate<IOlapBuilderTableRow> rowConsumer) {
            this.tabularData = tabularData;
            this.rowConsumer = rowConsumer;
        }

        @Override
        public synchronized boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef owner,
                                             List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb,
                                             IOlapBuilderTableRow row) {
            if (done || owner != tabularData) {
                return !done;
            }
            done = !rowConsumer.test(row);
            return !done;
        }
    }
}
