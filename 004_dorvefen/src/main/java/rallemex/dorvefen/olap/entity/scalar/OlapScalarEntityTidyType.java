package rallemex.dorvefen.olap.entity.scalar;

/**
 * Type of the values of a tidy table column (named after the R vector types).
 */
public enum OlapScalarEntityTidyType {
  NULL,
  LOGICAL,
  NUMERIC,
  CHARACTER,
  DATETIME,
  /**
   * Used by vectors and matrices, whose tidy value holds several numbers in one cell.
   */
  LIST,
  MIXED,
  UNKNOWN
}
