/*
 * Checks an enabled localization's data view and skips the check when localization is disabled or
 * no data table id is set. Column order carries meaning: the first selected column is the key and
 * every later column is a locale column. Each column must be of STRING type. The key must not be
 * named like a locale, while each locale column must be named like an available JVM locale or
 * "NAME". Errors accumulate in the context, and no check stops the others.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.localization.OlapBuilderLocalization;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.List;
import java.util.Locale;

public class OlapBuilderLocalizationValidator extends OlapBuilderValidator<IOlapBuilderSchemaDef, IOlapBuilderLocalizationDef> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, IOlapBuilderLocalizationDef localization) {
        if (!localization.isEnabled())
            return;

        String dataTableId = localization.getDataTableId();
        if (CdStringUtils.isEmpty(dataTableId))
            return;

        IOlapBuilderTabularDataDef dataView = localization.getDataView();
        // The column checks below run only when a view exists.
        validateNotNullField(context, OlapBuilderLocalization.DATA_VIEW, dataView);

        if (dataView != null) {
            List<IOlapBuilderDataColumnDef> columns = dataView.getSelectedColumns();
            validateKeyColumn(context, columns);
            validateLocaleColumns(context, columns);
        }
    }

    private void validateKeyColumn(OlapBuilderValidationContext context, List<IOlapBuilderDataColumnDef> columns) {
        if (columns.size() > 0) {
            // Position 0 is taken as the key column regardless of its name.
            IOlapBuilderDataColumnDef keyColumn = columns.get(0);

            OlapBuilderInputType type = keyColumn.getType();
            if (type != OlapBuilderInputType.STRING) {
                context.addError(OlapBuilderErrorCode.LOCALIZATION_KEY_COLUMN_TYPE_MISMATCH, keyColumn.getName());
            }

            String name = keyColumn.getName();
            // The key is compared exactly, so a key such as "NAME" is accepted while "en_US" is
            // rejected.
            if (isLocaleName(context, name)) {
                context.addError(OlapBuilderErrorCode.LOCALIZATION_KEY_COLUMN_NAME_ERROR, keyColumn.getName());
            }
        }
    }

    private void validateLocaleColumns(OlapBuilderValidationContext context, List<IOlapBuilderDataColumnDef> columns) {
        if (columns.size() > 1) {
            // Starts at 1 to skip the key column already handled by validateKeyColumn.
            for (int i = 1; i < columns.size(); i++) {
                IOlapBuilderDataColumnDef column = columns.get(i);
                validateLocaleColumn(context, column);
            }
        }
    }

    private void validateLocaleColumn(OlapBuilderValidationContext context, IOlapBuilderDataColumnDef column) {
        OlapBuilderInputType type = column.getType();
        if (type != OlapBuilderInputType.STRING) {
            context.addError(OlapBuilderErrorCode.LOCALIZATION_LOCALE_COLUMN_TYPE_MISMATCH, column.getName());
        }

        String name = column.getName();
        // The locale match is case-sensitive but "NAME" is not: "en_US", "name" and "NAME" pass,
        // while "en_us" and "English" fail.
        if (!isLocaleName(context, name) && !"NAME".equalsIgnoreCase(name)) {
            context.addError(OlapBuilderErrorCode.LOCALIZATION_LOCALE_COLUMN_NAME_ERROR, column.getName());
        }
    }

    private boolean isLocaleName(OlapBuilderValidationContext context, String name) {
        // Each call rescans every locale the JVM reports and compares against Locale.toString
        // forms such as "fr_FR".
        Locale[] availableLocales = Locale.getAvailableLocales();
        for (Locale availableLocale : availableLocales) {
            String availableLocaleName = availableLocale.toString();
            if (name.equals(availableLocaleName)) {
                return true;
            }
        }
        return false;
    }
}
