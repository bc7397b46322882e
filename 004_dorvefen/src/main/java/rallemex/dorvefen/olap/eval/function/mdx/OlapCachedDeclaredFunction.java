/*
 * Declares an empty public class with no fields or methods.
 */
package rallemex.dorvefen.olap.eval.function.mdx;

public class OlapCachedDeclaredFunction {

}
