/*
 * Checks one column of a data table and adds an error to the context for each problem, naming the
 * table and the column. The checks run independently, so one column can produce several errors.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import org.apache.commons.lang.StringUtils;

public class OlapBuilderDataColumnValidator extends OlapBuilderValidator<IOlapBuilderDataTableDef<?>, IOlapBuilderDataColumnDef>{
	@Override
	protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderDataTableDef<?> dataTable, IOlapBuilderDataColumnDef dataColumn){
		if(StringUtils.isBlank(dataColumn.getName())){
			context.addError(OlapBuilderErrorCode.TABLE_COLUMN_NAME_IS_EMPTY, dataTable.getName());
		}
		if(dataColumn.getType() == null){
			context.addError(OlapBuilderErrorCode.TABLE_COLUMN_TYPE_NOT_DEFINED, dataColumn.getName(), dataTable.getName());
		}
		// The raw table type is passed along so the message shows which database type could not be
		// mapped.
		if(dataColumn.getType() == OlapBuilderInputType.DB_TYPE_UNSUPPORTED){
			context.addError(OlapBuilderErrorCode.DB_TYPE_NOT_SUPPORTED, dataTable.getName(), dataColumn.getName(), dataColumn.getTableType());
		}
		try{
			dataColumn.getNullObject(); // I need to try to call this because it throws error when wrong data type
		}
		catch(OlapBuilderInputTypeConversionErrorException ex){
			// A conversion failure means the column's null value does not fit its declared type,
			// and the exception message is carried into the error.
			context.addError(OlapBuilderErrorCode.TABLE_COLUMN_INVALID_NULL_OBJECT, dataColumn.getName(), dataTable.getName(), ex.getMessage());
		}
	}
}
