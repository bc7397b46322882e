/*
 * Reports the session's authenticated user name and role as a one-row table, optionally first
 * checking that the session user matches a user name the client expected. It needs no schema, so
 * getSchema returns null and isSchemaWrite returns false, and it marks itself as an MDX console
 * query.
 */
package rallemex.dorvefen.server.gvi.request.getmembers;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviGenericErrorResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;

import org.jetbrains.annotations.Nullable;

public class GviLoginQuery
    extends GviQuery {

  private final String userName;
  /**
   * When true, execute returns a user-mismatch error if userName differs from the session's user
   * name.
   */
  private final boolean userNameCheck;

  public GviLoginQuery(DataSourceParameters dsParameters, String uuid, String userName, boolean userNameCheck) {
    super(dsParameters, uuid);
    this.userName = userName;
    this.userNameCheck = userNameCheck;
  }

  @Override
  public boolean isForMdxConsole() {
    return true;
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
    return "GVI Login";
  }

  @Override
  public GviResponse execute(GviQueryContext queryContext) {
    // The check runs before any table is built, and the error carries the expected name, then the
    // actual one.
    if (userNameCheck) {
      String currentUserName = queryContext.getDorveFenServerRequestContext().getSessionContext().getUserName();
      // Case-sensitive comparison; a null session user name would throw here.
      if (!currentUserName.equals(userName)) {
        return new GviGenericErrorResponse(getDataSourceParameters(), new GviError(GviErrorCode.USER_MISMATCH, userName,
            currentUserName));
      }
    }

    try {
      DorveFenServerSessionContext sessionContext = queryContext.getDorveFenServerRequestContext().getSessionContext();
      String authUserName = sessionContext.getUserName();
      String authUserRole = sessionContext.getUserRoleName();

      DataTable table = new DataTable();
      table.addColumn(new ColumnDescription("auth-user-name", ValueType.TEXT, "Auth User Name"));
      table.addColumn(new ColumnDescription("auth-user-role", ValueType.TEXT, "Auth User Role"));

      // One row, with cells in the same order as the columns declared above.
      TableRow row = new TableRow();
      row.addCell(authUserName);
      row.addCell(authUserRole);
      table.addRow(row);

      return new GviDataTableResponse(queryContext, getDataSourceParameters(), table);
    } catch (TypeMismatchException ex) {
      // A cell type mismatch becomes an internal-error response instead of being thrown.
      return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, ex.getMessage()));
    }
  }
}
