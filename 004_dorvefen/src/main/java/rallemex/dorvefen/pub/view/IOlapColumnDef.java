package rallemex.dorvefen.pub.view;

/**
 * A column of a view/table row.
 */
public interface IOlapColumnDef {

  String getName();

  /**
   * The position of the column in its table.
   */
  int getIndex();

  /**
   * For array columns this is the type of each element.
   */
  IOlapDataType getType();

  /**
   * Whether the values are arrays (lists) of values of the type.
   */
  boolean isArray();
}
