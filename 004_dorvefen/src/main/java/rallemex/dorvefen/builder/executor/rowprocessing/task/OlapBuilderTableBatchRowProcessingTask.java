package rallemex.dorvefen.builder.executor.rowprocessing.task;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableRowBatch;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTask;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;

import org.jetbrains.annotations.Nullable;

/**
 * Processes a batch of rows of a table (hands them to the table listeners).
 */
public class OlapBuilderTableBatchRowProcessingTask<CONNECTION extends IOlapBuilderConnection> extends OlapBuilderTableRowProcessingTask<CONNECTION> {

    private final OlapBuilderTableRowBatch batch;

    /**
     * One task per batch, so a partition's rows can be handed to the listeners batch by batch.
     */
    public OlapBuilderTableBatchRowProcessingTask(OlapBuilderContext context, IOlapBuilderDataTableDef<CONNECTION> table, String fullNameForEndUser,
                                                  @Nullable IOlapBuilderTablePartitionKey partitionKey, OlapBuilderTableRowBatch batch) {
        super(context, table, fullNameForEndUser, partitionKey);
        this.batch = batch;
    }

    @Override
    public void execute() {
        // The offset is passed with the rows, so each row keeps its position within the partition
        // instead of restarting at zero per batch.
        executeRows(batch.getRows(), batch.getRowOffset());
    }
}
