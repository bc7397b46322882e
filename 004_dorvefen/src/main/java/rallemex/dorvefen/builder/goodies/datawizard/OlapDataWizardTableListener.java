/*
 * Acts as a table listener that does no per-row work: it declares itself neither for fact building
 * nor in need of post-order listening, and it accepts every row without reading it. On completion
 * it prints the wizard table's report when one is present. The other lifecycle hooks do nothing.
 */
package rallemex.dorvefen.builder.goodies.datawizard;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderViewCycleDetector;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDataWizardTableListener implements IOlapBuilderTableListener {

  private OlapDataWizardTable wizardTable;

  /**
   * Reports no post-order listener whatever the cycle detector holds.
   */
  public boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector) {
    return false;
  }

  public OlapDataWizardTableListener(IOlapBuilderTabularDataDef dataTable) {
  }

  public boolean isForFactBuilding() {
    return false;
  }

  public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
  }

  public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
  }

  /**
   * Returns true for every row and ignores all of its arguments.
   */
  public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow row) {
    return true;
  }

  public void onTableProcessingPartitionCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData, IOlapBuilderTablePartitionKey partition) {
  }

  public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
    // The report runs only when a wizard table is set; otherwise completion does nothing.
    if (wizardTable != null) {
      wizardTable.onProcessingDataCompleted();
    }
  }

  public void onTableProcessingFinally(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
  }
}
