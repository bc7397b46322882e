package rallemex.dorvefen.builder.executor.rowreading;

import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableProcessingInfo;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;

/**
 * One row reader of a table (the whole table or one of its partitions) to be read.
 */
public class OlapBuilderTableRowReadingTaskInfo<CONNECTION extends IOlapBuilderConnection> {

    private final OlapBuilderTableProcessingInfo tableInfo;
    private final IOlapBuilderTableRowReader<CONNECTION> tableReader;
    /**
     * Kept per reader, apart from the policy the reading factory returns from getSchedulingPolicy.
     */
    private final OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy;

    /**
     * CONNECTION ties the reader to the connection type of its data source, so infos of different
     * sources can share one list as OlapBuilderTableRowReadingTaskInfo<?>.
     */
    public OlapBuilderTableRowReadingTaskInfo(OlapBuilderTableProcessingInfo tableInfo, IOlapBuilderTableRowReader<CONNECTION> tableReader,
                                              OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy) {
        this.tableInfo = tableInfo;
        this.tableReader = tableReader;
        this.processingSchedulingPolicy = processingSchedulingPolicy;
    }

    public OlapBuilderTableProcessingInfo getTableInfo() {
        return tableInfo;
    }

    public IOlapBuilderTableRowReader<CONNECTION> getTableReader() {
        return tableReader;
    }

    public OlapThreadPoolExecutorTaskSchedulingPolicy getProcessingSchedulingPolicy() {
        return processingSchedulingPolicy;
    }
}
