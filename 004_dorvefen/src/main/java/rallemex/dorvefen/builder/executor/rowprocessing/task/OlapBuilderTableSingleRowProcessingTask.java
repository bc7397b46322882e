/*
 * Wraps one already-read table row as a processing task, so that a single row can go through the
 * same task machinery as batches of rows. The constructor hands the shared table, name and
 * partition settings to the parent task and keeps only the row and its number. At run time the
 * context's facts-processing flag picks between the parent's list-based and single-row entry
 * points.
 */
package rallemex.dorvefen.builder.executor.rowprocessing.task;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTask;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;

import java.util.Collections;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableSingleRowProcessingTask<CONNECTION extends IOlapBuilderConnection> extends OlapBuilderTableRowProcessingTask<CONNECTION> {
  /**
   * The one row this task processes, fixed at construction.
   */
  private final IOlapBuilderTableRow row;
  /**
   * Row number passed along with the row, for example for messages or ordering.
   */
  private final int rowNb;

  public OlapBuilderTableSingleRowProcessingTask(
      OlapBuilderContext context,
      IOlapBuilderDataTableDef<CONNECTION> table,
      String fullNameForEndUser,
      @Nullable IOlapBuilderTablePartitionKey partitionKey,
      IOlapBuilderTableRow row,
      int rowNb
  ) {
    super(context, table, fullNameForEndUser, partitionKey);
    this.row = row;
    this.rowNb = rowNb;
  }

  @Override
  public void execute() {
    // In facts processing the row goes through the list-based path as a one-element list starting
    // at rowNb. Any other processing calls the single-row method directly.
    if (context.isForFactsProcessing()) {
      executeRows(Collections.singletonList(row), rowNb);
      return;
    }
    executeRow(row, rowNb);
  }
}
