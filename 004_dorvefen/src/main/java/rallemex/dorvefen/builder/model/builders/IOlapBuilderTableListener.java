/*
 * Lifecycle callbacks for a listener that receives rows from one tabular source. The phases are
 * pre-init, init, started, completed and finally. Rows arrive one at a time through onNewRow or in
 * batches through onNewRows, and there is a callback for each completed partition.
 * onTableProcessingPreInit and onNewRows have defaults, so an implementation must supply only the
 * other methods. A false return from onNewRow is how a listener refuses a row.
 */
package rallemex.dorvefen.builder.model.builders;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderViewCycleDetector;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderTableListener {
    /**
     * The default label is the runtime class's simple name, so a subclass gets a readable name
     * without overriding this.
     */
    public default String debug() {
        return this.getClass().getSimpleName();
    }

    public boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector);

    public boolean isForFactBuilding();

    public default void onTableProcessingPreInit(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData
    ) {
    }

    public void onTableProcessingInit(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData
    );

    public void onTableProcessingStarted(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData
    );

    /**
     * Returns whether processing should go on after this row. partition may be null. rowNb is the
     * number computed by the caller; onNewRows passes the batch offset plus the index.
     */
    boolean onNewRow(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef originalTable,
        final IOlapBuilderTabularDataDef tabularData,
        final List<IOlapBuilderDataColumnDef> columns,
        final @Nullable IOlapBuilderTablePartitionKey partition,
        final int rowNb,
        final IOlapBuilderTableRow row
    );

    public default boolean onNewRows(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef originalTable,
        final IOlapBuilderTabularDataDef tabularData,
        final List<IOlapBuilderDataColumnDef> columns,
        final @Nullable IOlapBuilderTablePartitionKey partition,
        final int batchRowOffset,
        final List<IOlapBuilderTableRow> rows
    ) {
        // forwards each row of the batch to onNewRow, stopping at the first refusal
        final int count = rows.size();
        for(int ii = 0; ii < count; ++ii) {
            // Row numbers are absolute, not relative to the batch: with batchRowOffset 100, the
            // third row (ii 2) is reported as 102.
            final int rowNb = batchRowOffset + ii;
            // The context's row number is set before each call, so code running inside onNewRow
            // can read the current row's number from the context.
            context.setProcessingRowNumber(rowNb);
            final IOlapBuilderTableRow row = rows.get(ii);
            if (!this.onNewRow(
                context,
                originalTable,
                tabularData,
                columns,
                partition,
                rowNb,
                row
            )) {
                // Rows after a refusal are not delivered, and the false result goes back to the
                // caller.
                return false;
            }
        }
        // An empty batch reaches this point at once and counts as accepted.
        return true;
    }

    public void onTableProcessingPartitionCompleted(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData,
        final IOlapBuilderTablePartitionKey partition
    );

    public void onTableProcessingCompleted(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData
    );

    public void onTableProcessingFinally(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData
    );
}
