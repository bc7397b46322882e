/*
 * Declares a public class in this package with no members.
 */
package rallemex.dorvefen.builder.model.impl.view.javascript.tablecache;

public class OlapBuilderTableCacheRowList {
}
