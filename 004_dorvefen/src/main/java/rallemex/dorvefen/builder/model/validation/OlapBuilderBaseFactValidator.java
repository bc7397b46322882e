package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;

import java.util.List;

/**
 * Facts need a table (or view); their measures are checked against its columns.
 */
public abstract class OlapBuilderBaseFactValidator<PARENT extends IOlapBuilderValidationEnabled, FACTS extends IOlapBuilderBaseFactsDef>
        extends OlapBuilderValidator<PARENT, FACTS> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, PARENT parent, FACTS facts) {
        IOlapBuilderTabularDataDef dataView = facts.getDataView();
        // Without a table the measures are not checked, since there would be no columns to check
        // them against.
        if (dataView == null) {
            context.addError(OlapBuilderErrorCode.TABLE_NOT_FOUND, getLogName(facts) + " : " + getNullableString(facts.getDataTableId()));
            return;
        }
        List<IOlapBuilderMeasureDef> measures = facts.getDefinedMeasures();
        // Facts whose defined measures are null get no measure check and no error.
        if (measures != null) {
            validateChildren(context, facts, measures, dataView.getSelectedColumns());
        }
    }

    /**
     * The facts as named in error messages.
     */
    protected abstract String getLogName(FACTS facts);
}
