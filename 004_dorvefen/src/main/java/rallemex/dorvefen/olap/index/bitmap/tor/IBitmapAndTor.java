package rallemex.dorvefen.olap.index.bitmap.tor;

public interface IBitmapAndTor {
}
