/*
 * Lets a view create or copy rows, emit them through fireRow, and declare its output columns.
 */
package rallemex.dorvefen.pub.view;

public interface IOlapViewContext {

  void fireRow(IOlapReadOnlyDataRow row);

  IOlapDataTableRow newRow();

  IOlapDataTableRow copyRow(IOlapReadOnlyDataRow row);

  void addColumn(String name, Class type, String title);

  void addColumn(String name, Class type, String title, boolean measure);

}
