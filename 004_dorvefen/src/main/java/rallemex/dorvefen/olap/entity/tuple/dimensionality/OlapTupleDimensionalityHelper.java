package rallemex.dorvefen.olap.entity.tuple.dimensionality;

/**
 * Holds static server options only; being abstract, it is not instantiated.
 */
public abstract class OlapTupleDimensionalityHelper {
  /**
   * When set (server option), the measures hierarchy does not get the reserved index 0 of the
   * tuple dimensionality.
   */
  public static boolean SINGLE_MEASURE_DIMENSIONALITY_OFF = false;
}
