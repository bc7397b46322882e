package rallemex.dorvefen.pub.view;

import java.util.List;

/**
 * A view/table: its name and columns.
 */
public interface IOlapDataTableDef {

  String getName();

  /**
   * The wildcard lets implementations return lists of their own column class.
   */
  List<? extends IOlapColumnDef> getColumns();
}
