package rallemex.dorvefen.olap.index.bitmap.concise;

public class OlapConciseBitmapArrayGuts {
}
