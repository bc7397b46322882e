/*
 * Base for tors that serve as their own builder: asTor returns the instance.
 */
package rallemex.dorvefen.olap.index.bitmap.tor;

public abstract class OlapBitmapBrickTor extends OlapBitmapTor implements OlapBitmapTor.Builder {

    @Override
    public OlapBitmapTor asTor() {
        return this;
    }
}
