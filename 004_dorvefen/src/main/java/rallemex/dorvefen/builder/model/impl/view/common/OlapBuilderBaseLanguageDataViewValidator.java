package rallemex.dorvefen.builder.model.impl.view.common;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.model.validation.view.OlapBuilderBaseDataViewValidator;
import rallemex.common.utils.CdStringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * A language view needs its main table.
 */
public abstract class OlapBuilderBaseLanguageDataViewValidator<T extends OlapBuilderBaseLanguageDataView> extends OlapBuilderBaseDataViewValidator<T>
{
	@Override
	protected void doValidate( @NotNull OlapBuilderValidationContext context, @NotNull IOlapBuilderSchemaDef schemaDef, @NotNull T view )
	{
		// The base checks run first, then the main table rule.
		super.doValidate( context, schemaDef, view );

		// A language view without a table id is reported as FIELD_IS_NULL on tableId.
		if ( CdStringUtils.isEmpty( view.getTableId() ) )
			context.addError( OlapBuilderErrorCode.FIELD_IS_NULL, "tableId" );
	}
}
