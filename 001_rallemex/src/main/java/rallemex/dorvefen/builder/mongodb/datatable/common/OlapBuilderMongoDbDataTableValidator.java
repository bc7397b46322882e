package rallemex.dorvefen.builder.mongodb.datatable.common;

import com.mongodb.BasicDBObject;

import rallemex.common.property.CdProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.validation.OlapBuilderNonEmptyDataTableValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.error.OlapBuilderMongoDbErrorCode;

import org.jetbrains.annotations.Nullable;

/**
 * Common checks of the MongoDB tables, plus the JSON check of their query fields.
 */
public class OlapBuilderMongoDbDataTableValidator extends OlapBuilderNonEmptyDataTableValidator<OlapBuilderMongoDbConnection, IOlapBuilderDataSource<OlapBuilderMongoDbConnection>> {

	public OlapBuilderMongoDbDataTableValidator() {
		super();
	}

	protected OlapBuilderMongoDbDataTableValidator(boolean validateColumns) {
		super(validateColumns);
	}

	/**
	 * An empty value passes; anything else must parse as a JSON document.
	 */
	public static void validateIsJson(OlapBuilderValidationContext context, CdProperty property, @Nullable String json) {
		if (CdStringUtils.isEmpty(json)) {
			return;
		}
		try {
			BasicDBObject.parse(json);
		} catch (RuntimeException ex) {
			context.addError(property, OlapBuilderMongoDbErrorCode.JSON_ERROR, property.getName(), ex.getMessage());
		}
	}
}
