package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.List;

/**
 * A hierarchy needs levels; its levels are checked against the columns of the dimension table.
 */
public class OlapBuilderHierarchyValidator extends OlapBuilderValidator<IOlapBuilderDimensionDef<?>, IOlapBuilderHierarchyDef> {

    /**
     * For hierarchies without user defined levels.
     */
    public static final OlapBuilderHierarchyValidator NOP2 = new OlapBuilderHierarchyValidator() {
        // Checks nothing, not even that the hierarchy has levels.
        @Override
        protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderDimensionDef<?> dimension, IOlapBuilderHierarchyDef hierarchy) {
        }
    };

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderDimensionDef<?> dimension, IOlapBuilderHierarchyDef hierarchy) {
        List<IOlapBuilderHierarchyLevelDef> levels = hierarchy.getLevels();
        // Without levels only this error is reported; names and columns are not checked.
        if (levels.isEmpty()) {
            context.addError(OlapBuilderErrorCode.HIERARCHY_NO_LEVEL, getNullableString(hierarchy.getName()));
            return;
        }
        validateUniqueNames(context, levels, OlapBuilderErrorCode.LEVEL_PATTERN_DUPLICATED_LEVEL);
        // Without a dimension or its table, the levels are checked against null columns.
        IOlapBuilderTabularDataDef dataView = dimension != null ? dimension.getDataView() : null;
        validateChildren(context, hierarchy, levels, dataView != null ? dataView.getSelectedColumns() : null);
    }
}
