package rallemex.dorvefen.authorization.validation.common;

import rallemex.common.property.CdProperty;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.validation.OlapValidator;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the validators of the roles definitions: errors are recorded on the context.
 */
public abstract class OlapRoleAbstractDefinitionValidator<PARENT, CHILD> extends OlapValidator<OlapRoleDefinitionValidationContext, PARENT, CHILD> {

    @Override
    protected abstract void doValidate(OlapRoleDefinitionValidationContext context, PARENT parent, CHILD child);

    /**
     * Records FIELD_IS_NULL and lets validation go on; nothing is thrown.
     */
    public void validateNotNullField(OlapRoleDefinitionValidationContext context, CdProperty property, @Nullable Object value) {
        if (value == null) {
            context.addError(property, OlapRoleDefinitionErrorCode.FIELD_IS_NULL, property.getName());
        }
    }

    /**
     * Null and blank are reported apart: null gives FIELD_IS_NULL, "  " gives FIELD_IS_EMPTY.
     */
    public void validateNotBlankField(OlapRoleDefinitionValidationContext context, CdProperty property, @Nullable String value) {
        if (value == null) {
            context.addError(property, OlapRoleDefinitionErrorCode.FIELD_IS_NULL, property.getName());
        } else if (StringUtils.isBlank(value)) {
            context.addError(property, OlapRoleDefinitionErrorCode.FIELD_IS_EMPTY, property.getName());
        }
    }

    /**
     * Each child is checked by its own validator.
     */
    @SuppressWarnings("unchecked")
    protected <P> void validateChildren(OlapRoleDefinitionValidationContext context, P parent,
                                        @Nullable List<? extends IOlapRoleDefinitionValidationEnabled<P, ?>> children) {
        // A null list means no children. A null element throws NullPointerException.
        if (children != null) {
            for (IOlapRoleDefinitionValidationEnabled<P, ?> child : children) {
                // Raw type, because each child's validator has its own CHILD type. The child
                // itself is passed as the value to check.
                final OlapValidator validator = child.getValidator();
                validator.validate(context, parent, child);
            }
        }
    }
}
