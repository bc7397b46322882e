package rallemex.dorvefen.olap.entity.result.tidy;

/**
 * Kind of a (serialized) tidy table or column, as read by the clients.
 */
public enum TidyTableClassID {
  /**
   * Materialized MDX select tables are tagged with MDX_TABLE.
   */
  MDX_TABLE,
  MDX_MEMBERS,
  MDX_CELLS,
  MDX_DRILLTHROUGH_TABLE,
  SQL_TABLE
}
