/*
 * Answers a GVI request by echoing back the HTTP parameters it arrived with, as a table of name,
 * value and whether the parameter was compressed. It uses no schema, so getSchema returns null and
 * isSchemaWrite returns false. execute builds the table directly from the stored request
 * parameters.
 */
package rallemex.dorvefen.server.gvi.request.getmembers;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestParams;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class GviEchoQuery
    extends GviQuery {

  /**
   * Parameters of the request being echoed; read on each execute.
   */
  private final DorveFenGviServerRequestParams httpParams;

  public GviEchoQuery(DataSourceParameters dsParameters, String uuid, DorveFenGviServerRequestParams httpParams) {
    super(dsParameters, uuid);
    this.httpParams = httpParams;
  }

  @Override
  @Nullable
  public String getSchema() {
    return null;
  }

  @Override
  public boolean isSchemaWrite() {
    return false;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Echo";
  }

  @Override
  public GviResponse execute(GviQueryContext queryContext) {
    try {
      DataTable table = new DataTable();
      table.addColumn(new ColumnDescription("name", ValueType.TEXT, "Name"));
      table.addColumn(new ColumnDescription("value", ValueType.TEXT, "Value"));
      table.addColumn(new ColumnDescription("compressed", ValueType.BOOLEAN, "Compressed"));

      // One row per parameter name, in the set's iteration order.
      Set<String> names = httpParams.getParamNames();
      for (String name : names) {
        String value = httpParams.getParamValue(name);
        boolean compressed = httpParams.isCompressedParam(name);
        TableRow row = new TableRow();
        row.addCell(name);
        row.addCell(value);
        // Each cell must match the type of its column declared above, or addRow raises
        // TypeMismatchException.
        row.addCell(compressed);
        table.addRow(row);
      }

      return new GviDataTableResponse(queryContext, getDataSourceParameters(), table);
    } catch (TypeMismatchException ex) {
      // A type mismatch while filling the table is returned as an internal-error response instead
      // of being thrown.
      return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, ex.getMessage()));
    }
  }
}
