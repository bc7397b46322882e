package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;

/**
 * A level needs a name column (existing in the table), valid key columns, an order column when
 * ordered by column, and valid properties and attributes.
 */
public class OlapBuilderHierarchyLevelValidator extends OlapBuilderValidator<IOlapBuilderHierarchyDef, IOlapBuilderHierarchyLevelDef> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderHierarchyDef hierarchy, IOlapBuilderHierarchyLevelDef level) {
        validateColumn(context, level.getNameColumn());
        for (IOlapBuilderDataColumnDef keyColumn : level.getKeyColumns()) {
            // A key column that is the name column (the same object) was checked just above, so it
            // is skipped and no error is reported twice.
            if (keyColumn != level.getNameColumn()) {
                validateColumn(context, keyColumn);
            }
        }
        validateLevelOrder(context, level.getOrderMembersByType(), level.getOrderMembersColumn());
        validateProperties(context, level, level.getProperties());
        validateAttributes(context, level, level.getAttributes());
    }
}
