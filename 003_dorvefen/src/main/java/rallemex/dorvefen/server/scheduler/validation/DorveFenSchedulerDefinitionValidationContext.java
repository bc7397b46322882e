/*
 * Validation context for scheduler definitions: it holds the error manager passed to the base
 * context, plus a flag telling the root validator whether to descend into job definitions.
 */
package rallemex.dorvefen.server.scheduler.validation;

import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionError;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorManager;
import rallemex.dorvefen.validation.OlapValidatorContext;

public class DorveFenSchedulerDefinitionValidationContext
        extends OlapValidatorContext<
        DorveFenSchedulerDefinitionErrorCode,
        DorveFenSchedulerDefinitionError,
        DorveFenSchedulerDefinitionErrorManager> {
    //-----------------------------------
    // Instance fields
    //-----------------------------------

    private final boolean withJobDefinitions;

    //-----------------------------------
    // Constructor
    //-----------------------------------

    public DorveFenSchedulerDefinitionValidationContext(
            final DorveFenSchedulerDefinitionErrorManager errorManager) {
        // By default, job definitions are validated.
        this(errorManager, true);
    }

    public DorveFenSchedulerDefinitionValidationContext(
            final DorveFenSchedulerDefinitionErrorManager errorManager,
            final boolean withJobDefinitions) {
        super(errorManager);
        this.withJobDefinitions = withJobDefinitions;
    }

    //-----------------------------------
    // JavaBean attributes
    //-----------------------------------

    public boolean isWithJobDefinitions() {
        return withJobDefinitions;
    }
}
