package rallemex.dorvefen.olap.component.bigbrother;

/**
 * The monitoring (big brother) manager of the server, as known by the engine.
 */
public interface IOlapBigBrotherMgr {
}
