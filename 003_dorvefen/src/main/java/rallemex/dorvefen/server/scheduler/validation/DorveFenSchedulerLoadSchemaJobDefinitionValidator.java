package rallemex.dorvefen.server.scheduler.validation;

import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerLoadSchemaJobDefinition;

import org.jetbrains.annotations.Nullable;

/**
 * Checks that a schema load job names the definition file of its schema.
 */
public class DorveFenSchedulerLoadSchemaJobDefinitionValidator
        extends DorveFenSchedulerJobDefinitionValidator<DorveFenSchedulerLoadSchemaJobDefinition> {

    @Override
    protected void doValidate(
            final DorveFenSchedulerDefinitionValidationContext context,
            final @Nullable DorveFenSchedulerDefinition owner,
            final DorveFenSchedulerLoadSchemaJobDefinition me) {

        // The common job checks run first, so UUID and trigger errors are listed along with the
        // factory file.
        super.doValidate(context, owner, me);

        // Without a factory file name the job matches no schema in isLoadingSchema.
        validateNotBlankField(context, DorveFenSchedulerLoadSchemaJobDefinition.SCHEMA_FACTORY, me.getSchemaFactoryFileName());
    }
}
