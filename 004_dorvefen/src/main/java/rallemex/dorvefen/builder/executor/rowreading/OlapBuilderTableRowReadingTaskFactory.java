package rallemex.dorvefen.builder.executor.rowreading;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.impl.browsing.IOlapBuilderBrowsingDataTableInfo;
import rallemex.dorvefen.common.executor.IOlapThreadPoolExecutorTaskFactory;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One reading task per row reader of the tables being processed.
 */
public class OlapBuilderTableRowReadingTaskFactory implements IOlapThreadPoolExecutorTaskFactory {

    /**
     * Passed unchanged to every task created; may be null.
     */
    private final OlapBuilderContext context;
    private final List<OlapBuilderTableRowReadingTaskInfo<?>> infos;
    private final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy;
    @Nullable
    private final IOlapBuilderBrowsingDataTableInfo browsingInfo;
    private int pos;

    public OlapBuilderTableRowReadingTaskFactory(OlapBuilderContext context, List<OlapBuilderTableRowReadingTaskInfo<?>> infos,
                                                 OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, @Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo) {
        this.context = context;
        this.infos = infos;
        this.schedulingPolicy = schedulingPolicy;
        this.browsingInfo = browsingInfo;
    }

    @Override
    public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
        return schedulingPolicy;
    }

    @Override
    public void init() {
        // Restarts from the first info, so the same factory can hand out its tasks again.
        pos = 0;
    }

    @Override
    @Nullable
    public OlapBuilderTableRowReadingTask next() {
        // Null is returned both when the build is cancelling and when every info has been handed
        // out. Cancelling only stops new tasks from being created.
        if (context.isCancelling() || pos >= infos.size()) {
            return null;
        }
        // Each info is handed out once, in list order.
        return new OlapBuilderTableRowReadingTask(context, infos.get(pos++), browsingInfo);
    }

    @Override
    public void done() {
    }
}
