/*
 * Checks a data source only when the context asks for data source validation: first that its name
 * is not blank, then its tables through validateChildren while a pooled connection is held open. A
 * connection failure is recorded as a context error instead of propagating. The finally block
 * releases the connection whether validation succeeded or failed.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;

import org.apache.commons.lang.StringUtils;

public class OlapBuilderBaseDataSourceValidator extends OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> {

	@Override
	protected final void doValidate(final OlapBuilderValidationContext context,
            final IOlapBuilderValidationEnabled model,
            final IOlapBuilderDataSource dataSource) {

		// When data source validation is off, neither the name nor any table is checked.
		if (!context.isValidatingDataSource()) {
            return;
        }

        this.doValidateFields(context, dataSource);
        this.doValidateTables(context, dataSource);
    }

    /**
     * Protected and non-final so subclasses can add field checks; isBlank treats null, empty and
     * whitespace-only names alike.
     */
    protected void doValidateFields(final OlapBuilderValidationContext context, final IOlapBuilderDataSource dataSource) {
        if (StringUtils.isBlank(dataSource.getName())) {
            context.addError(OlapBuilderErrorCode.DATASOURCE_NAME_EMPTY);
        }
    }

    private void doValidateTables(final OlapBuilderValidationContext context,
            final IOlapBuilderDataSource dataSource) {

        final OlapBuilderConnectionPool connectionPool = context.getConnectionPool();
        IOlapBuilderConnection connection = null;

        try {
            connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), dataSource);
            // The connection is opened before the children are validated, so it is already open
            // while the tables are checked.
            connection.open(context.asRuntimeContext());

            this.validateChildren(context, dataSource, dataSource.getTables());

        } catch (OlapBuilderErrorException ex) {
            // The failure becomes one collected error instead of an exception, so validation of
            // the rest of the model can go on.
            context.addError(ex.getError());
            return;

        } finally {
            // Runs on success and on failure; connection is still null here if the pool call
            // itself threw.
            connectionPool.releaseOpenedConnection(connection);
        }
    }

}
