/*
 * Checks a colors definition against its data view. When colors are enabled and tied to a data
 * table, a data view is required, and then the view's selected columns are looked up by name.
 * doValidate hands five column names to validateColumn, which finds each one through getColumn and
 * records missing or wrongly typed columns as errors on the shared context.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderColorsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.colors.OlapBuilderColors;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderColorsValidator extends OlapBuilderValidator<IOlapBuilderSchemaDef, IOlapBuilderColorsDef>{
	@Override
	protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, IOlapBuilderColorsDef colors){
		// Disabled colors skip every check, so nothing about the data view is reported.
		if(!colors.isEnabled()){
			return;
		}
		
		String dataTableId = colors.getDataTableId();
		if(CdStringUtils.isEmpty(dataTableId)){
			return;
			// TODO should we validate data source or table if existing
		}
		
		IOlapBuilderTabularDataDef dataView = colors.getDataView();
		// validateNotNullField records a missing view, and the null test below then stops before
		// the column checks use it.
		validateNotNullField(context, OlapBuilderColors.DATA_VIEW, dataView);
		
		if(dataView == null){
			return;
		}
		
		List<IOlapBuilderDataColumnDef> columns = dataView.getSelectedColumns();
		// color and name must exist, while level, hierarchy and dimension are optional. A missing
		// mandatory column gets only the missing error, not a type error.
		validateColumn(context, columns, "color", true);
		validateColumn(context, columns, "name", true);
		validateColumn(context, columns, "level", false);
		validateColumn(context, columns, "hierarchy", false);
		validateColumn(context, columns, "dimension", false);
	}
	
	private void validateColumn(OlapBuilderValidationContext context, List<IOlapBuilderDataColumnDef> columns, String columnName, boolean mandatory){
		IOlapBuilderDataColumnDef column = getColumn(columns, columnName);
		if(mandatory && column == null){
			context.addError(OlapBuilderErrorCode.COLORS_COLUMN_MISSING, columnName);
		}
		if(column != null){
			OlapBuilderInputType type = column.getType();
			// Every column that is found, mandatory or not, must be STRING; for example, a numeric
			// level column yields COLORS_COLUMN_TYPE_MISMATCH with "level".
			if(type != OlapBuilderInputType.STRING){
				context.addError(OlapBuilderErrorCode.COLORS_COLUMN_TYPE_MISMATCH, columnName);
			}
		}
	}
	
	@Nullable
	private static IOlapBuilderDataColumnDef getColumn(List<IOlapBuilderDataColumnDef> columns, String name){
		// Matching ignores case and returns the first hit, so "Color" matches "color"; null means
		// no column has the name.
		for(IOlapBuilderDataColumnDef column : columns){
			if(name.equalsIgnoreCase(column.getName())){
				return column;
			}
		}
		return null;
	}
}
