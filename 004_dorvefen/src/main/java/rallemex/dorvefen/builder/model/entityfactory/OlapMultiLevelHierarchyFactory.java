/*
 * Turns a hierarchy definition into a schema-scoped multi-level hierarchy bound to the given
 * dimension. Name, default, parent-child, tuple index, ancestor aggregation, timeline and folder
 * settings come from the definition, while the all-level flag and name come from the caller.
 * Attribute hierarchies are also linked to the dimension's base hierarchy, which is read at
 * creation time.
 */
package rallemex.dorvefen.builder.model.entityfactory;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.hierarchy.OlapMultiLevelHierarchy;

@CdThreadSupport(CdThreadSupportLevel.IMMUTABLE)
public class OlapMultiLevelHierarchyFactory {
    private static final OlapMultiLevelHierarchyFactory INSTANCE = new OlapMultiLevelHierarchyFactory();

    private OlapMultiLevelHierarchyFactory() {
    }

    public static OlapMultiLevelHierarchyFactory getInstance() {
        return INSTANCE;
    }

    public OlapMultiLevelHierarchy create(OlapDimension olapDimension, IOlapBuilderHierarchyDef hierarchyDef, boolean allLevel, String allLevelName) {
        final boolean parentChild = hierarchyDef.isParentChild();
        final String hierarchyName = hierarchyDef.getName();
        final boolean isDefault = hierarchyDef.isDefault();
        final int tupleDimensionalityIndex = hierarchyDef.getTupleDimensionalityIndex();

        // Scope is always SCHEMA and the sixth argument is always false, so only definition and
        // caller values differ between calls.
        OlapMultiLevelHierarchy hierarchy = new OlapMultiLevelHierarchy(olapDimension, OlapHierarchyScope.SCHEMA, tupleDimensionalityIndex, hierarchyName, isDefault, false, allLevel, allLevelName, hierarchyDef.aggrFactOnAncestor(), parentChild, hierarchyDef.getExcelTimeLineSupport(), hierarchyDef.getFolderName());
        // The link is set after construction and only for attribute hierarchies; other hierarchies
        // keep the constructor's setting.
        if (hierarchyDef.isAttributeHierarchy())
            hierarchy.setIsAttributeHierarchy(true, olapDimension.getBaseHierarchyEx());

        return hierarchy;
    }
}
