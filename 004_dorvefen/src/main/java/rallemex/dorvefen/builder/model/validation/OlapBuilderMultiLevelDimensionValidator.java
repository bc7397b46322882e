/*
 * Extends dimension validation for multi-level dimensions. After the parent checks, it inspects
 * each dynamic-hierarchy and parent-child setting of the dimension. A setting that starts with a
 * backslash is treated as a Java regular expression and checked without that backslash. Other
 * non-empty settings are not checked here. Some settings come from getters, and the rest are read
 * reflectively through their properties.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.property.CdProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderMultiLevelDimensionValidator<T extends IOlapBuilderHierarchyDef>
        extends OlapBuilderDimensionValidator<T> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, @Nullable IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension) {
        super.doValidate(context, cube, dimension);

        // Assumes the dimension is an OlapBuilderMultiLevelDimension; any other implementation
        // throws ClassCastException here.
        OlapBuilderMultiLevelDimension dimDef = (OlapBuilderMultiLevelDimension) dimension;

        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_IS_COLUMN, dimDef.getDynHierIsColumn());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_NAME, dimDef.getDynHierName());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_LEVEL_NAME, dimDef.getDynHierLevelName());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_ALLMEMBER, dimDef.getDynHierAllMember());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_IS_KEY, dimDef.getDynHierIsKey());
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_HIER_IS_ORDER, dimDef.getDynHierIsOrder());
        // The dimension has no getters for these, so each value is read through its property.
        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_MISSING_ATTRIBUTE_NAME, read(OlapBuilderMultiLevelDimension.DYN_MISSING_ATTRIBUTE_NAME, dimDef));

        // The parent-child settings are also read through their properties rather than through
        // getters.
        validateExpr(context, OlapBuilderMultiLevelDimension.IS_PARENT_CHILD_HIERARCHY, read(OlapBuilderMultiLevelDimension.IS_PARENT_CHILD_HIERARCHY, dimDef));
        validateExpr(context, OlapBuilderMultiLevelDimension.PARENT_CHILD_IS_ID_COL, read(OlapBuilderMultiLevelDimension.PARENT_CHILD_IS_ID_COL, dimDef));
        validateExpr(context, OlapBuilderMultiLevelDimension.PARENT_CHILD_IS_KEY_COL, read(OlapBuilderMultiLevelDimension.PARENT_CHILD_IS_KEY_COL, dimDef));
        validateExpr(context, OlapBuilderMultiLevelDimension.PARENT_CHILD_IS_PARENT_ID_COL, read(OlapBuilderMultiLevelDimension.PARENT_CHILD_IS_PARENT_ID_COL, dimDef));

        validateExpr(context, OlapBuilderMultiLevelDimension.DYN_ADD_ALL_MEMBER_TO_PARENT_CHILD, read(OlapBuilderMultiLevelDimension.DYN_ADD_ALL_MEMBER_TO_PARENT_CHILD, dimDef));
    }

    @Nullable
    private static String read(CdProperty prop, OlapBuilderMultiLevelDimension dimDef) {
        try {
            // The value is cast to String, so a property holding another type throws
            // ClassCastException. A reflection failure is wrapped in an unchecked exception that
            // aborts validation instead of adding an error.
            return (String) prop.get(dimDef);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("cannot read the property [" + prop + "]", ex);
        }
    }

    private void validateExpr(OlapBuilderValidationContext context, CdProperty prop, String expr) {
        // Empty or null settings are skipped, so unset options never produce errors.
        if (CdStringUtils.isEmpty(expr)) {
            return;
        }

        // For example, the value \[A-Z]+ is checked as the regular expression [A-Z]+, while a
        // plain value such as Region is left unchecked.
        if (expr.startsWith("\\")) {
            // Any error found is recorded against the given property, so it points at the setting
            // that holds the expression.
            validateNullableJavaRegExp(context, prop, expr.substring(1));
        }
    }
}
