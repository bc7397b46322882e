package rallemex.dorvefen.olap.entity.result.tidy.debug;

import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.dorvefen.tidytable.MdxTidyTable;
import rallemex.dorvefen.tidytable.MdxTidyTableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The tidy table of an MDX select result with the values of its columns copied (e.g. for the
 * debugger or the tests).
 */
public class OlapResMdxTidyMaterializedTable extends OlapResTidyMaterializedTable<OlapResMdxTidyMaterializedTable.Column> {
  private final List<Column> columns = new ArrayList<>();
  @Nullable
  private final OlapResMdxTidyMaterializedTableCellError cellError;

  public OlapResMdxTidyMaterializedTable(MdxTidyTable table, @Nullable OlapException cellError, boolean json) {
    super(TidyTableClassID.MDX_TABLE, new HashMap<>(), table.getRowCount(), table.getMaxRowCount(), table.isMaxRowCountReached(), false);
    // Values are copied row by row into each Column, so the materialized table does not read the
    // source columns afterwards.
    for (MdxTidyTableColumn column : table.getColumns()) {
      columns.add(new Column(column));
    }
    // No cell ordinal is known here, so -1 is stored; the error code is kept in its string form.
    this.cellError = cellError == null ? null : new OlapResMdxTidyMaterializedTableCellError(-1, String.valueOf(cellError.getError().getCode()), cellError.getMessage());
    // For JSON output, the missing numbers become NaN right away.
    if (json) {
      setNaN();
    }
  }

  @Override
  public void setNaN() {
    // The base table is converted before its columns.
    super.setNaN();
    for (Column column : columns) {
      column.setNaN();
    }
  }

  @Override
  @Nullable
  public OlapResMdxTidyMaterializedTableCellError getCellError() {
    return cellError;
  }

  @Override
  public List<Column> getColumns() {
    return columns;
  }

  /**
   * The values of a column of the table.
   */
  public static class Column extends OlapResTidyMaterializedTableColumn {
    private final List<Object> values;

    Column(MdxTidyTableColumn column) {
      super(column.getClassID(), column.getType(), column.getName(), column.getCaption());
      this.values = new ArrayList<>(column.getRowCount());
      for (int row = 0; row < column.getRowCount(); row++) {
        values.add(column.getValue(row));
      }
    }

    public List<Object> getValues() {
      return values;
    }

    /**
     * The missing numbers become NaN (the JSON marker of the empty numeric values).
     */
    @Override
    public void setNaN() {
      // Only numeric columns change; missing values of other types stay null. Running it again
      // changes nothing, as no null is left.
      if (type == OlapScalarEntityTidyType.NUMERIC) {
        values.replaceAll(value -> value == null ? Double.NaN : value);
      }
    }

    @Override
    public int size() {
      return values.size();
    }
  }
}
