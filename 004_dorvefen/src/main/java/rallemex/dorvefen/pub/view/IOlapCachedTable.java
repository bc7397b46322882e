package rallemex.dorvefen.pub.view;

/**
 * A table of a view kept in memory, available to the view logic.
 */
public interface IOlapCachedTable {

  /**
   * The definition of the rows of this table; groupBy returns a table with its own definition.
   */
  IOlapDataTableDef getTableDef();

  /**
   * The number of rows.
   */
  int size();

  /**
   * A new table with one row per distinct value of the group-by columns, the aggregation columns
   * aggregated with the aggregation types (OlapAggregationType names).
   */
  IOlapCachedTable groupBy(String[] groupByColumns, String[] aggregationColumns, String[] aggregationTypes);
}
