/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package rallemex.dorvefen.server.gvi.utils;

public class GviDorveFenDataSourceQueryJsonHelper {
}
