/*
 * Empty marker interface that bounds the guts type stored in a guts container.
 */
package rallemex.dorvefen.olap.index.bitmap.guts;

public interface IOlapBitmapGuts {

}
