package rallemex.dorvefen.olap.index.bitmap;

public class OlapBitSet {
}
