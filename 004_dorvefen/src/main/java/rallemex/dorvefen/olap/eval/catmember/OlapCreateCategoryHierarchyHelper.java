/*
 * Builds a new category hierarchy with a single depth-0 level whose only member is an all-category
 * default member. Schema-scoped hierarchies draw their index from the schema's counter, while
 * other scopes use the index passed by the caller. Level names come from a factory built on the
 * properties' level name pattern.
 */
package rallemex.dorvefen.olap.eval.catmember;

import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyCategoryLevelNameFactory;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.hierarchy.OlapMultiLevelHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapAllCategoryMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.schema.OlapSchema;

public abstract class OlapCreateCategoryHierarchyHelper
{

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * create category hierarchy
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public static OlapHierarchy createCategoryHierarchy(OlapHierarchyScope scope, int hierarchyIdx, OlapDimension schemaDimension, String categoryHierarchyName,
            OlapCategoryHierarchyProperties properties)
    {
        /* hierarchy definition */
        boolean isDefault = false;
        boolean hasAllLevel = false;
        String allLevelName = null;
        boolean aggrFactOnAncestor = true;
        boolean parentChild = false;

        /* create category hierarchy */
        OlapHierarchy categoryHierarchy;

        // Schema scope advances the schema's own hierarchy counter, so the hierarchyIdx argument
        // is not used in this branch.
        if (scope == OlapHierarchyScope.SCHEMA)
        {
            OlapSchema schema = schemaDimension.getSchema();
            int tupleDimensionalityIndex = schema.getNextHierarchyIndexAndIncrement();

            categoryHierarchy = new OlapMultiLevelHierarchy(schemaDimension, scope, tupleDimensionalityIndex, categoryHierarchyName, false, true, false, allLevelName, true,
                    false, null, properties.getHierarchyFolderName());
        }
        else
        {
            // Both branches pass the same flags and folder name and differ only in the index.
            categoryHierarchy = new OlapMultiLevelHierarchy(schemaDimension, scope, hierarchyIdx, categoryHierarchyName, false, true, false, allLevelName, true, false, null,
                    properties.getHierarchyFolderName());
        }

        /* create level name factory */
        OlapHierarchyCategoryLevelNameFactory levelNameFactory = new OlapHierarchyCategoryLevelNameFactory(categoryHierarchy, properties.getLevelNamePattern());
        // Marks the hierarchy as accepting category members and attaches the level name factory,
        // both before any level exists.
        categoryHierarchy.setAcceptsCategoryMembers();
        categoryHierarchy.setLevelNameFactory(levelNameFactory);

        /* create level */
        String levelDepthName = levelNameFactory.createLevelName(0);

        // The level's name comes from the same factory at depth 0, which matches the depth passed
        // to the level.
        OlapLevel level = new OlapLevel(null, categoryHierarchy, levelDepthName, 0, null, true, OlapMemberOrderByType.NONE, null, null, false, false, true, false, true, false,
                false, false, null, false, null, null);

        // The level is attached to the hierarchy before any member is added to it.
        categoryHierarchy.addLevel(level);

        /* create all category member */
        OlapMember defaultMember = new OlapAllCategoryMember(level, properties.getDefaultMemberName());
        // The default member is named from the properties and is the only member the new hierarchy
        // starts with.
        level.addMember(defaultMember, false);

        return categoryHierarchy;
    }
}
