/*
 * Success response carrying an optional DataTable; when one is given, the constructor sets a fixed
 * marker custom property on that same table object, so the caller's table is changed.
 */
package rallemex.dorvefen.gvi;

import com.google.visualization.datasource.datatable.DataTable;

import org.jetbrains.annotations.Nullable;

public class GviMaterializedDataTableSuccessResponse extends GviMaterializedDataTableResponse {

  @Nullable
  private final DataTable table;

  public GviMaterializedDataTableSuccessResponse(
      //! success table
      @Nullable DataTable table
  ) {
    this.table = table;
    if (this.table != null) {
      this.table.setCustomProperty("_ic3_marker_", "1");
    }
  }

  @Nullable
  public DataTable getTable() {
    return table;
  }
}
