/*
 * Base for validators of user definitions. Its helpers record errors in the shared validation
 * context rather than throwing. validateChildren passes each child to the validator that the child
 * itself supplies, so one pass walks a tree of definitions.
 */
package rallemex.dorvefen.authentication.validation.common;

import rallemex.common.property.CdProperty;
import rallemex.dorvefen.authentication.errors.OlapUserDefinitionErrorCode;
import rallemex.dorvefen.validation.OlapValidator;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public abstract class OlapUserAbstractDefinitionValidator<PARENT extends IOlapUserDefinitionValidationEnabled, CHILD extends IOlapUserDefinitionValidationEnabled> extends OlapValidator<OlapUserDefinitionValidationContext, PARENT, CHILD> {

	@Override
	protected abstract void doValidate(OlapUserDefinitionValidationContext context, PARENT parent, CHILD child);

	public void validateNotNullField(OlapUserDefinitionValidationContext context, CdProperty property, @Nullable Object value) {
		if (value == null) {
			context.addError(property, OlapUserDefinitionErrorCode.FIELD_IS_NULL, property.getName());
		}
	}

	/**
	 * A null value records both FIELD_IS_NULL and FIELD_IS_EMPTY, because StringUtils.isBlank also
	 * counts null as blank and no return separates the checks. A whitespace-only value records
	 * only FIELD_IS_EMPTY.
	 */
	public void validateNotBlankField(OlapUserDefinitionValidationContext context, CdProperty property, @Nullable String value) {
		if (value == null) {
			context.addError(property, OlapUserDefinitionErrorCode.FIELD_IS_NULL, property.getName());
		}
		if (StringUtils.isBlank(value)) {
			context.addError(property, OlapUserDefinitionErrorCode.FIELD_IS_EMPTY, property.getName());
		}
	}

	protected void validateChildren(OlapUserDefinitionValidationContext context, IOlapUserDefinitionValidationEnabled parent, @Nullable List<? extends IOlapUserDefinitionValidationEnabled> children) {
		if (children != null) {
			for (IOlapUserDefinitionValidationEnabled child : children) {
				// getValidator must return an OlapUserAbstractDefinitionValidator, or the cast
				// fails. Every child is validated against the parent passed in here, not against a
				// sibling.
				OlapUserAbstractDefinitionValidator validator = (OlapUserAbstractDefinitionValidator) child.getValidator();
				validator.validate(context, parent, child);
			}
		}
	}
}
