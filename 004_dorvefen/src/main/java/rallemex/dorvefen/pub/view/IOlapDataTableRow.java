package rallemex.dorvefen.pub.view;

import com.sun.istack.Nullable;

import java.util.List;

public interface IOlapDataTableRow extends IOlapReadOnlyDataRow {


  List<? extends IOlapColumnDef> getColumns();

  IOlapColumnDef getColumn(String columnName);


  void set(String columnName, Comparable value);

  void set(IOlapColumnDef columnDef, Comparable value);

  /**
   * Converts newValue into its native Java representation, using the type converter
   * of the column's type. Returns null for a null value.
   */
  default @Nullable Comparable convertValue(IOlapColumnDef columnDef, @Nullable Comparable newValue) {
    // Null passes straight through without touching the column type.
    if (newValue == null) {
      return null;
    } else {
      final IOlapDataType type = columnDef.getType();
      // The column name is passed so conversion errors can name the column.
      return type.getTypeConverter().toJavaNativeValue(columnDef.getName(), newValue);
    }
  }

}
