package rallemex.dorvefen.olap.component.bigbrother;

public interface IOlapBigBrotherMgr {
}
