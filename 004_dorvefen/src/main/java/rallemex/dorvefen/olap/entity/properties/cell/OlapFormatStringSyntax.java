package rallemex.dorvefen.olap.entity.properties.cell;

/**
 * Syntax of the FORMAT_STRING cell property values.
 */
public enum OlapFormatStringSyntax {
  /**
   * The syntax a FORMAT_STRING value is read in.
   */
  JAVA,
  EXCEL
}
