package rallemex.dorvefen.olap.index.bitmap.concise;

public class OlapConciseBitmap4Facts {
}
