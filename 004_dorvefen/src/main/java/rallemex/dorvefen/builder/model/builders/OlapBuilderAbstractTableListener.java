/*
 * Base class that gives a no-op or accepting body to every abstract callback of the table
 * listener, so a subclass overrides only the phases it needs. By default it reports no post-order
 * listener, is not for fact building and accepts every row. onTableProcessingPreInit and onNewRows
 * keep the interface defaults.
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

public abstract class OlapBuilderAbstractTableListener implements IOlapBuilderTableListener {

    /**
     * Ignores the cycle detector and reports no post-order listener.
     */
    @Override
    public boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector) {
        return false;
    }

    @Override
    public boolean isForFactBuilding() {
        return false;
    }

    @Override
    public void onTableProcessingInit(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData
    ) {
    }

    @Override
    public void onTableProcessingStarted(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData
    ) {
    }

    @Override
    public boolean onNewRow(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef originalTable,
        final IOlapBuilderTabularDataDef tabularData,
        final List<IOlapBuilderDataColumnDef> columns,
        final @Nullable IOlapBuilderTablePartitionKey partition,
        final int rowNb,
        final IOlapBuilderTableRow data
    ) {
        // Returning true accepts the row, so the default onNewRows goes on to the next row of the
        // batch.
        return true;
    }

    @Override
    public void onTableProcessingPartitionCompleted(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData,
        final IOlapBuilderTablePartitionKey partition
    ) {
    }

    @Override
    public void onTableProcessingCompleted(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData
    ) {
    }

    @Override
    public void onTableProcessingFinally(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData
    ) {
    }
}
