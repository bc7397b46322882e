/*
 * Validates an alert job definition. It runs the base job checks, requires six text fields to be
 * non-blank, and then parses both recipient lists. As a side effect, the parsed addresses are
 * stored on the definition; they are stored only when parsing succeeds.
 */
package rallemex.dorvefen.server.scheduler.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerAlertJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import org.jetbrains.annotations.Nullable;

public class DorveFenSchedulerAlertJobDefinitionValidator
        extends DorveFenSchedulerJobDefinitionValidator<DorveFenSchedulerAlertJobDefinition> {
    //-----------------------------------
    // Class implementation : OlapValidator
    //-----------------------------------

    @Override
    protected void doValidate(
            final DorveFenSchedulerDefinitionValidationContext context,
            final @Nullable DorveFenSchedulerDefinition owner,
            final DorveFenSchedulerAlertJobDefinition me) {

        // Validate job
        super.doValidate(context, owner, me);

        // Validate schema name
        validateNotBlankField(context, DorveFenSchedulerAlertJobDefinition.SCHEMA_NAME, me.getSchemaName());

        // Validate alert name
        validateNotBlankField(context, DorveFenSchedulerAlertJobDefinition.ALERT_NAME, me.getAlertName());

        // Validate statement
        validateNotBlankField(context, DorveFenSchedulerAlertJobDefinition.ALERT_STATEMENT, me.getAlertStatement());

        // Validate to addresses
        validateNotBlankField(context, DorveFenSchedulerAlertJobDefinition.TO_ADDRESSES, me.getToAddresses());

        // Validate the subject
        validateNotBlankField(context, DorveFenSchedulerAlertJobDefinition.SUBJECT, me.getSubject());

        // And the body
        validateNotBlankField(context, DorveFenSchedulerAlertJobDefinition.BODY, me.getBody());

        // Parse internet addresses
        final String addresses = me.getToAddresses();
        // Parsing runs even when a blank-field error was just recorded, so a bad value can produce
        // two errors on TO_ADDRESSES.
        if (CdStringUtils.isNotEmpty(addresses)) {
            try {
                // InternetAddress.parse reads a comma-separated list in strict mode; on an
                // AddressException the parsed addresses are not set on the definition and the raw
                // string goes into the error.
                final InternetAddress[] parsed = InternetAddress.parse(addresses);
                me.setParsedToAddresses(parsed);
            } catch (AddressException ex) {
                context.addError(
                        DorveFenSchedulerAlertJobDefinition.TO_ADDRESSES,
                        DorveFenSchedulerDefinitionErrorCode.ALERT_INVALID_TO_ADDRESSES,
                        addresses);
            }
        }

        // Parse internet addresses
        final String addressesOnError = me.getToAddressesOnError();
        // The on-error list has no not-blank check above, so it is optional: an empty value skips
        // parsing and records nothing.
        if (CdStringUtils.isNotEmpty(addressesOnError)) {
            try {
                final InternetAddress[] parsed = InternetAddress.parse(addressesOnError);
                me.setParsedToAddressesOnError(parsed);
            } catch (AddressException ex) {
                context.addError(
                        DorveFenSchedulerAlertJobDefinition.TO_ADDRESSES_ON_ERROR,
                        DorveFenSchedulerDefinitionErrorCode.ALERT_INVALID_TO_ADDRESSES,
                        addressesOnError);
            }
        }
    }
}
