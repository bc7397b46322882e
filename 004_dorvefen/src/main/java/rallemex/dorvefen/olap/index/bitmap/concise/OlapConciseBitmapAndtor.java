package rallemex.dorvefen.olap.index.bitmap.concise;

public class OlapConciseBitmapAndtor {
}
