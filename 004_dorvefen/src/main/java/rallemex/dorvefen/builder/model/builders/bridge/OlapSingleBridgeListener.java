/*
 * Table listener that loads a bridge. Each incoming row goes to the bridge map's addRow, with the
 * key and value column lists read from the bridge definition when the listener is built. It marks
 * itself as used for fact building and reports no post-order listener. Every other phase callback
 * is empty, so the map is filled entirely row by row.
 */
package rallemex.dorvefen.builder.model.builders.bridge;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderViewCycleDetector;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSingleBridgeListener implements IOlapBuilderTableListener {

    private final List<IOlapBuilderDataColumnDef> keyCols;
    private final List<IOlapBuilderDataColumnDef> valCols;
    private final OlapSingleBridgeBaseMap map;

    OlapSingleBridgeListener(
        OlapSingleBridgeBaseMap map,
        final OlapSingleBridgeDef bridgeDef
    ) {
        // The column lists are fetched once here and reused for every row.
        this.map = map;
        this.keyCols = bridgeDef.getKeyCols();
        this.valCols = bridgeDef.getValCols();
    }

    @Override
    public boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector) {
        return false;
    }

    @Override
    public boolean isForFactBuilding() {
        return true;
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
        final IOlapBuilderTableRow row
    ) {
        // Checked before the row is added, so if this call aborts on cancellation the row never
        // reaches the map.
        context.assertNotCancelling("add-bridge");
        this.map.addRow(
            row,
            this.keyCols,
            this.valCols
        );
        // Always accepts, so this listener never stops the batch loop in onNewRows.
        return true;
    }

    @Override
    public void onTableProcessingPartitionCompleted(
        OlapBuilderContext context,
        final IOlapBuilderTabularDataDef tabularData,
        final IOlapBuilderTablePartitionKey partition
    ) {


    }

    /**
     * No end-of-table step is needed, because each row is already in the map once onNewRow
     * returns.
     */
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
