/*
 * Callback that is handed an array of fact values together with len, the count of entries to use.
 */
package rallemex.dorvefen.olap.facts.column.memlist;

public interface OlapFactArrayCallback<ARRAY> {
    void onArray(ARRAY values, int len);
}
