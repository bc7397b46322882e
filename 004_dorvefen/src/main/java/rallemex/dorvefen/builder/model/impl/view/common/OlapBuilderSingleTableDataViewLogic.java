/*
 * Forwards each lifecycle event of a view with one direct underlying table straight to the view,
 * with no counting or locking. Subclasses fill the column map to tie each view column to its
 * source column and may add work before the init event through an overridable hook.
 */
package rallemex.dorvefen.builder.model.impl.view.common;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.HashMap;
import java.util.Map;

public abstract class OlapBuilderSingleTableDataViewLogic<VIEW extends OlapBuilderBaseSingleTableDataView>
        extends OlapBuilderBaseDataViewLogic<VIEW> {

    /**
     * Maps each column the view exposes to the underlying column it was copied from; subclasses
     * clear and refill it when setting up selected columns.
     */
    protected final Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> underlyingColumnDefs = new HashMap<>();

    public OlapBuilderSingleTableDataViewLogic(VIEW view) {
        super(view);
    }

    protected void onProcessingInit(OlapBuilderContext context) {

    }

    @Override
    public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        // The hook runs on every init call and before the view's init event, so listeners see
        // whatever it prepares.
        onProcessingInit(context);
        view.fireTableProcessingInit(context);
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData) {
        view.fireTableProcessingStarted(context);
    }

    @Override
    public void onTableProcessingPartitionCompleted(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData, IOlapBuilderTablePartitionKey partition) {
        view.fireTableProcessingPartitionCompleted(context, partition);
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData) {
        view.fireTableProcessingCompleted(context);
    }

    @Override
    public void onTableProcessingFinally(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData) {
        view.fireTableProcessingFinally(context);
    }
}
