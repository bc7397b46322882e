package rallemex.dorvefen.olap.entity.hierarchy;

import rallemex.dorvefen.builder.model.builders.hierarchy.OlapBuilderBaseParentChildHierarchyBuilder;
import rallemex.dorvefen.olap.entity.level.IOlapLevelNameFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Names the levels of a category hierarchy from the pattern of its definition (as for the levels
 * of the parent-child hierarchies).
 */
public class OlapHierarchyCategoryLevelNameFactory implements IOlapLevelNameFactory {
    private static final String HIERARCHY_NAME = "${hierarchyName}";
    private static final String LEVEL_DEPTH = "${levelDepth}";

    private final OlapHierarchy hierarchy;
    @Nullable
    private final String levelNamePattern;

    public OlapHierarchyCategoryLevelNameFactory(OlapHierarchy hierarchy, @Nullable String levelNamePattern) {
        this.hierarchy = hierarchy;
        this.levelNamePattern = levelNamePattern;
    }

    /**
     * The pattern with its ${hierarchyName} and ${levelDepth} placeholders replaced; a pattern without
     * them is used as for a parent-child hierarchy.
     */
    @Override
    public String createLevelName(int depth) {
        // Either placeholder is enough to use the pattern here, while a null pattern goes to the
        // parent-child naming.
        if (levelNamePattern != null && (levelNamePattern.contains(HIERARCHY_NAME) || levelNamePattern.contains(LEVEL_DEPTH))) {
            // For example, the pattern "${hierarchyName} L${levelDepth}" on hierarchy Geo at depth
            // 2 gives "Geo L2"; the hierarchy name is read at each call.
            return levelNamePattern.replace(HIERARCHY_NAME, hierarchy.getNameX()).replace(LEVEL_DEPTH, String.valueOf(depth));
        }
        // Only the pattern and the depth are passed to the parent-child naming, with no builder.
        return OlapBuilderBaseParentChildHierarchyBuilder.getLevelName(null, levelNamePattern, depth);
    }

    @Override
    public String toString() {
        return hierarchy.getNameX() + " : " + levelNamePattern;
    }
}
