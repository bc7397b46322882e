package rallemex.dorvefen.olap.entity.level;

/**
 * Names the levels created on the fly (e.g. the levels of the category hierarchies).
 */
public interface IOlapLevelNameFactory {
  /**
   * Called with the depth of the level to be named.
   */
  String createLevelName(int depth);
}
