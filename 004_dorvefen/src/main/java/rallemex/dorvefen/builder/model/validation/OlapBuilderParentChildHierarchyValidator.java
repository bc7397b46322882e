package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;

/**
 * A parent-child hierarchy needs its id, parent id and member name columns (and the member key
 * and order columns when given) in the dimension table.
 */
public class OlapBuilderParentChildHierarchyValidator extends OlapBuilderHierarchyValidator {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderDimensionDef<?> dimension, IOlapBuilderHierarchyDef hierarchyDef) {
        // Only parent-child hierarchies may reach this validator; the base class checks (levels,
        // unique names) are replaced, not extended.
        OlapBuilderParentChildHierarchy hierarchy = (OlapBuilderParentChildHierarchy) hierarchyDef;
        IOlapBuilderTabularDataDef dataView = dimension != null ? dimension.getDataView() : null;
        // The columns must be set before the validateColumn calls below, which check against them.
        setColumns(dataView != null ? dataView.getSelectedColumns() : null);
        validateColumn(context, hierarchy.getId());
        validateColumn(context, hierarchy.getParentId());
        validateColumn(context, hierarchy.getMemberName());
        validateColumn(context, hierarchy.getMemberKey());
        validateLevelOrder(context, hierarchy.getOrderMembersByType(), hierarchy.getOrderMembersColumn());
        validateProperties(context, hierarchy, hierarchy.getProperties());
    }
}
