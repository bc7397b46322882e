/*
 * Declares an empty class with no members.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set;

public class GFSetExecutor {
}
