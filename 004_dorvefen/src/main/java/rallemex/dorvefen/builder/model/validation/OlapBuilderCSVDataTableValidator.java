package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.datasource.csv.OlapBuilderCSVDataTable;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderBaseFileDataTable;

/**
 * The separator of a CSV table is mandatory (no plain column separator as for line tables).
 */
public class OlapBuilderCSVDataTableValidator extends OlapBuilderFileLineDataTableValidator {

    @Override
    protected void validateColumnSeparator(OlapBuilderValidationContext context, OlapBuilderBaseFileDataTable myDataTable) {
        // The cast holds only for CSV tables, so this validator must not be used on other file
        // tables.
        validateNotBlankField(context, OlapBuilderCSVDataTable.SEPARATOR, ((OlapBuilderCSVDataTable) myDataTable).getCsvseparator());
    }
}
