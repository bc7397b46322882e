/*
 * Immutable holder for a category hierarchy's default member name and level name pattern, both
 * fixed at construction.
 */
package rallemex.dorvefen.olap.entity.catmember;

import org.jetbrains.annotations.Nullable;

public class OlapCategoryHierarchyProperties {
    private final String defaultMemberName;
    private final String levelNamePattern;

    public OlapCategoryHierarchyProperties(String defaultMemberName, String levelNamePattern) {
        this.defaultMemberName = defaultMemberName;
        this.levelNamePattern = levelNamePattern;
    }
    
    public String getDefaultMemberName() {
        return defaultMemberName;
    }

    public String getLevelNamePattern() {
        return levelNamePattern;
    }

    /**
     * Always null; this class holds no folder name.
     */
    @Nullable
    public String getHierarchyFolderName() {
        return null;
    }
}
