package rallemex.dorvefen.olap.entity.memory;

import rallemex.dorvefen.olap.entity.hierarchy.OlapFlatHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

/**
 * Creates the data handler of the members of a level.
 */
public abstract class OlapLevelMemoryFactory {
  /**
   * The members of a flat hierarchy named by their (single) key keep their key only; the others
   * keep names, keys, parents and properties.
   */
  public static IOlapMemoryLevelMember createOlapMemoryLevelMember(OlapLevel level) {
    // All four conditions must hold for the key-only handler. An all level, a name column distinct
    // from the key, or a composite key needs the full handler.
    if (level.getHierarchy() instanceof OlapFlatHierarchy && !level.isAll() && level.isNameColSameAsKeyCol() && level.getDefinedKeyTypes().size() == 1) {
      return new OlapKeyOnlyMemoryLevelMember(level, level.getDefinedKeyTypes().get(0));
    }
    return new NewOlapMemoryLevelMember(level);
  }
}
