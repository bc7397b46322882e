package rallemex.dorvefen.olap.entity.hierarchy;

import rallemex.dorvefen.builder.model.builders.hierarchy.OlapBuilderBaseParentChildHierarchyBuilder;
import rallemex.dorvefen.olap.entity.level.IOlapLevelNameFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Names the levels of a category hierarchy from the pattern of its definition (as for the levels
 * of the parent-child hierarchies).
 */
public class OlapHierarchyCategoryLevelNameFactory implements IOlapLevelNameFactory {
  private final OlapHierarchy hierarchy;
  @Nullable
  private final String levelNamePattern;

  public OlapHierarchyCategoryLevelNameFactory(OlapHierarchy hierarchy, @Nullable String levelNamePattern) {
    this.hierarchy = hierarchy;
    this.levelNamePattern = levelNamePattern;
  }

  @Override
  public String createLevelName(int depth) {
    return OlapBuilderBaseParentChildHierarchyBuilder.getLevelName(null, levelNamePattern, depth);
  }

  @Override
  public String toString() {
    return hierarchy.getNameX() + " : " + levelNamePattern;
  }
}
