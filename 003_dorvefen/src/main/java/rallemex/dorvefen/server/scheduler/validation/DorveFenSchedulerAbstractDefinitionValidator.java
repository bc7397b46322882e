/*
 * Base class for the scheduler definition validators. Subclasses implement doValidate and report
 * each problem as an error in the shared context instead of throwing, so one pass can collect many
 * errors. The helpers check single fields and recurse into child definitions, and each child
 * supplies its own validator.
 */
package rallemex.dorvefen.server.scheduler.validation;

import rallemex.common.property.CdProperty;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;
import rallemex.dorvefen.validation.OlapValidator;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public abstract class DorveFenSchedulerAbstractDefinitionValidator<
        PARENT extends DorveFenSchedulerDefinitionValidationEnabled,
        CHILD extends DorveFenSchedulerDefinitionValidationEnabled
        >
        extends OlapValidator<
                DorveFenSchedulerDefinitionValidationContext,
                PARENT,
                CHILD
                > {
    //-----------------------------------
    // Class implementation : OlapValidator
    //-----------------------------------

    @Override
    protected abstract void doValidate(
            DorveFenSchedulerDefinitionValidationContext context,
            PARENT owner,
            CHILD me);

    //-----------------------------------
    // Utility methods
    //-----------------------------------

    public void validateNotNullField(
            final DorveFenSchedulerDefinitionValidationContext context,
            final CdProperty property,
            final @Nullable Object value) {

        // Only null is reported; an empty or blank value passes.
        if (value == null) {
            context.addError(property, DorveFenSchedulerDefinitionErrorCode.FIELD_IS_NULL, property.getName());
        }
    }

    /**
     * Records at most one error and returns whether the value is usable, so callers run format
     * checks only on a present, non-blank value.
     */
    public boolean validateNotBlankField(
            final DorveFenSchedulerDefinitionValidationContext context,
            final CdProperty property,
            final @Nullable String value) {

        // --
        // Check if the field is null
        // --

        if (value == null) {
            context.addError(property, DorveFenSchedulerDefinitionErrorCode.FIELD_IS_NULL, property.getName());
            return false;
        }

        // --
        // Check if the string is empty
        // --

        if (StringUtils.isBlank(value)) {
            context.addError(property, DorveFenSchedulerDefinitionErrorCode.FIELD_IS_EMPTY, property.getName());
            return false;
        }

        return true;
    }

    //-----
    // --
    // Children helpers
    // --
    //-----

    protected void validateChildren(
            final DorveFenSchedulerDefinitionValidationContext context,
            final DorveFenSchedulerDefinitionValidationEnabled parent,
            final @Nullable List<? extends DorveFenSchedulerDefinitionValidationEnabled> children) {
        // Validate children
        if (children != null) {
            // A null list is skipped. Each child is validated by its own validator, with the given
            // parent passed as its owner.
            for (DorveFenSchedulerDefinitionValidationEnabled child : children) {
                // The validator is cast to this base type; a child whose validator is not a
                // subclass of it would fail here with a ClassCastException.
                final DorveFenSchedulerAbstractDefinitionValidator validator =
                        (DorveFenSchedulerAbstractDefinitionValidator) child.getValidator();
                validator.validate(context, parent, child);
            }
        }
    }

    /**
     * The same as validateChildren, but for one optional child; a null child is skipped.
     */
    protected <CHILD extends DorveFenSchedulerDefinitionValidationEnabled> void validateChild(
            final DorveFenSchedulerDefinitionValidationContext context,
            final DorveFenSchedulerDefinitionValidationEnabled parent,
            final @Nullable CHILD child) {
        // Validate child
        if (child != null) {
            final DorveFenSchedulerAbstractDefinitionValidator validator =
                    (DorveFenSchedulerAbstractDefinitionValidator) child.getValidator();
            validator.validate(context, parent, child);
        }
    }
}
