package rallemex.dorvefen.olap.entity.result.model;

import org.jetbrains.annotations.Nullable;

/**
 * Minimal member view: its position in the cube model and its raw (non localized) names.
 */
public interface IMember {
  IResHierarchy getHierarchy();

  IResLevel getLevel();

  @Nullable
  IMember getParent();

  String getNameX();

  String getUniqueNameX();

  String getLevelNameX();

  String getHierarchyNameX();

  String getDimensionNameX();

  /**
   * False unless an implementation overrides it.
   */
  default boolean isAll() {
    return false;
  }
}
