package rallemex.dorvefen.pub.view;

import java.util.Map;

/**
 * The logic of a Java view: called for each row of the main table, it fires the rows of the view
 * (see IOlapViewContext). The cached tables are the other tables of the view, by name.
 */
public interface IOlapBuilderViewLogic {

  /**
   * Gets no view context, so rows can be fired only from onNewRow and onProcessingCompleted.
   */
  void onInitMainTable(Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable);

  /**
   * False stops the processing of the main table.
   */
  boolean onNewRow(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable, IOlapReadOnlyDataRow mainTableRow);

  void onProcessingCompleted(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables);
}
