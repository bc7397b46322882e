package rallemex.dorvefen.builder.executor.rowreading;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskFactory;
import rallemex.dorvefen.builder.model.impl.browsing.IOlapBuilderBrowsingDataTableInfo;
import rallemex.dorvefen.common.executor.IOlapThreadPoolExecutorTask;

import org.jetbrains.annotations.Nullable;

/**
 * Reads one row reader: its rows are turned into processing tasks run by the processing executor.
 */
public class OlapBuilderTableRowReadingTask implements IOlapThreadPoolExecutorTask {

    private final OlapBuilderContext context;
    private final OlapBuilderTableRowReadingTaskInfo<?> info;
    @Nullable
    private final IOlapBuilderBrowsingDataTableInfo browsingInfo;

    public OlapBuilderTableRowReadingTask(OlapBuilderContext context, OlapBuilderTableRowReadingTaskInfo<?> info, @Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {
        this.context = context;
        this.info = info;
        this.browsingInfo = browsingInfo;
    }

    @Override
    public void execute() {
        // A new processing factory per reader; in sequential mode every row of the reader is
        // processed in this thread before execute returns.
        OlapBuilderTableRowProcessingTaskFactory<?> tasks = new OlapBuilderTableRowProcessingTaskFactory<>(context, info, browsingInfo);
        context.getBuilderProcessingExecutor().process(context, tasks);
    }

    @Override
    @Nullable
    public String getSchemaName() {
        // Null when the context has no schema.
        return context.getSchema() != null ? context.getSchema().getName() : null;
    }

    @Override
    @Nullable
    public String getRequestUUID() {
        // The request id is rendered as text.
        return String.valueOf(context.getRequestId().getId());
    }
}
