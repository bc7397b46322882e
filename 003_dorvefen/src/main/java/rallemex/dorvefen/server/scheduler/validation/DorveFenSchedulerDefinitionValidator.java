/*
 * Root validator for a scheduler definition. It checks the thread count and job UUID uniqueness,
 * and, when the context allows it, validates each job through that job's own validator. The static
 * validateDefinition entry point builds a fresh error manager and context, runs the definition's
 * validator, and turns the collected errors into one exception.
 */
package rallemex.dorvefen.server.scheduler.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorException;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorManager;
import rallemex.dorvefen.validation.OlapValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class DorveFenSchedulerDefinitionValidator
        extends DorveFenSchedulerAbstractDefinitionValidator<
        DorveFenSchedulerDefinitionValidationEnabled,
        DorveFenSchedulerDefinition> {
    //-----------------------------------
    // Class implementation : OlapValidator
    //-----------------------------------

    @Override
    protected void doValidate(
            final DorveFenSchedulerDefinitionValidationContext context,
            final @Nullable DorveFenSchedulerDefinitionValidationEnabled owner,
            final DorveFenSchedulerDefinition me) {

        // Validate thread count
        int threadCount = me.getThreadCount();
        // Only -1 or a value of 1 or more is accepted; for example, 0 and -2 are both reported.
        if (threadCount < -1 || threadCount == 0) {
            context.addError(DorveFenSchedulerDefinitionErrorCode.THREAD_COUNT_INVALID, threadCount);
        }

        // Validate job definitions
        validateUniqueChildrenUuid(context, me, me.getJobs());
        if (context.isWithJobDefinitions()) {
            validateChildren(context, me, me.getJobs());
        }
    }

    //-----
    // --
    // Children helpers
    // --
    //-----

    protected void validateUniqueChildrenUuid(
            final DorveFenSchedulerDefinitionValidationContext context,
            final DorveFenSchedulerDefinition parent,
            final @Nullable List<DorveFenSchedulerJobDefinition> children) {
        // Validate children
        if (children != null) {
            // All UUIDs are different
            final Set<String> uuids = new HashSet<String>();
            // The first occurrence of a UUID is kept; each later repeat is reported, so ["a", "b",
            // "a", "a"] gives two UUID_DUPLICATED errors for "a". Each empty UUID gives its own
            // UUID_MISSING.
            for (DorveFenSchedulerJobDefinition child : children) {
                final String uuid = child.getUuid();
                if (CdStringUtils.isEmpty(uuid)) {
                    context.addError(DorveFenSchedulerDefinitionErrorCode.UUID_MISSING);
                } else if (uuids.contains(uuid)) {
                    context.addError(DorveFenSchedulerDefinitionErrorCode.UUID_DUPLICATED, uuid);
                } else {
                    uuids.add(uuid);
                }
            }
        }
    }

    //-----------------------------------
    // Helpers
    //-----------------------------------

    public static void validateDefinition(
            final @Nullable DorveFenSchedulerDefinitionValidationEnabled parent,
            final DorveFenSchedulerDefinitionValidationEnabled definition,
            final boolean withJobDefinitions)
            throws OlapContextualBigException {

        // A new manager per call keeps errors from one validation out of the next.
        final DorveFenSchedulerDefinitionErrorManager errorManager = new DorveFenSchedulerDefinitionErrorManager(false);
        final DorveFenSchedulerDefinitionValidationContext validationContext = new DorveFenSchedulerDefinitionValidationContext(errorManager, withJobDefinitions);
        doValidateDefinition(validationContext, parent, definition);
    }

    private static void doValidateDefinition(
            DorveFenSchedulerDefinitionValidationContext validationContext,
            final @Nullable DorveFenSchedulerDefinitionValidationEnabled parent,
            final DorveFenSchedulerDefinitionValidationEnabled definition)
            throws OlapContextualBigException {

        final DorveFenSchedulerDefinitionErrorManager errorManager =
                validationContext.getErrorManager();
        try {
            // The definition picks its own validator, so this entry point works for any node, with
            // parent passed as its owner.
            final OlapValidator validator = definition.getValidator();
            // Validate w/o exception
            validator.validate(validationContext, parent, definition);
            // We have errors ?
            if (errorManager.hasErrors()) {
                // Validators record errors rather than throw, so all collected errors are raised
                // together here after the full pass.
                throw errorManager.asException();
            }
        } catch (DorveFenSchedulerDefinitionErrorException ex) {
            // An error exception thrown during validation has its error added to the same manager,
            // so it is raised together with the errors already collected.
            OlapLoggers.SCHEDULER.warn("Scheduler : validation error-exception", ex);

            // Grab errors
            errorManager.addError(ex.getError());

            // and raise context big exception
            throw errorManager.asException();
        } catch (RuntimeException ex) {
            // Any other runtime failure is recorded in the manager and raised through asException
            // like the validation errors.
            errorManager.addException(ex);

            // and raise context big exception
            throw errorManager.asException();
        }
    }
}
