package rallemex.dorvefen.builder.mongodb.datasource;

import com.mongodb.ConnectionString;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.validation.OlapBuilderBaseDataSourceValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.mongodb.common.OlapBuilderMongoDbHelper;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;

import org.jetbrains.annotations.Nullable;

/**
 * A MongoDB data source needs a database name and either a valid connection string or a server
 * name; its connection options must be known name=integer pairs.
 */
public class OlapBuilderMongoDbDataSourceValidator extends OlapBuilderBaseDataSourceValidator {

	@Override
	protected void doValidateFields(OlapBuilderValidationContext context, IOlapBuilderDataSource dataSource) {
		// The base checks run first, then the MongoDB fields are checked.
		super.doValidateFields(context, dataSource);

		final OlapBuilderMongoDbDataSource myDataSource = (OlapBuilderMongoDbDataSource) dataSource;

		validateNotBlankField(context, OlapBuilderMongoDbDataSource.DB_NAME, myDataSource.getDbName());

		// A connection string stands in for the server name, so only one of the two is checked.
		final String connectionString = myDataSource.getDecodedConnectionString();
		if (connectionString != null) {
			// A string that is set but malformed is reported with the driver's own message.
			validateConnectionString(context.getErrorManager(), connectionString);
		} else {
			validateNotBlankField(context, OlapBuilderMongoDbDataSource.SERVER_NAME, myDataSource.getServerName());
		}

		// Bad connection options are reported as a validation error instead of stopping
		// validation.
		try {
			OlapBuilderMongoDbHelper.validate(myDataSource.getProperties());
		} catch (OlapBuilderErrorException ex) {
			context.addError(ex.getError());
		}
	}

	/**
	 * The driver parses the connection string; a missing or malformed one is reported to the error
	 * manager.
	 */
	public static void validateConnectionString(OlapBuilderErrorManager errorManager, @Nullable String connectionString) {
		// A missing string is reported as an empty field, so callers may pass a value that can be
		// absent.
		if (connectionString == null) {
			errorManager.addError(OlapBuilderMongoDbDataSource.CONNECTIONSTRING, OlapBuilderErrorCode.FIELD_IS_EMPTY, OlapBuilderMongoDbDataSource.CONNECTIONSTRING.getName());
			return;
		}
		try {
			// The instance is built only to parse the string and is then dropped.
			new ConnectionString(connectionString);
		} catch (IllegalArgumentException ex) {
			errorManager.addError(OlapBuilderMongoDbDataSource.CONNECTIONSTRING, OlapBuilderMongoDbErrorCode.ERROR, ex.getMessage());
		}
	}
}
