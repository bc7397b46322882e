/*
 * Checks that a data view carries both an id and a name, adding a FIELD_IS_NULL error to the
 * validation context for each one that is empty.
 */
package rallemex.dorvefen.builder.model.validation.view;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderBaseDataView;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;

import org.jetbrains.annotations.NotNull;

public abstract class OlapBuilderBaseDataViewValidator<VIEW extends IOlapBuilderDataViewDef>
        extends OlapBuilderValidator<IOlapBuilderSchemaDef, VIEW> {

    @Override
    protected void doValidate(@NotNull final OlapBuilderValidationContext context, @NotNull final IOlapBuilderSchemaDef schemaDef, @NotNull final VIEW view) {
        // The two checks are independent, so a view lacking both gets two errors. The id error
        // carries only the text "id", while the name error is also tied to the NAME field.
        if (CdStringUtils.isEmpty(view.getId())) {
            context.addError(OlapBuilderErrorCode.FIELD_IS_NULL, "id");
        }
        if (CdStringUtils.isEmpty(view.getName())) {
            context.addError(OlapBuilderBaseDataView.NAME, OlapBuilderErrorCode.FIELD_IS_NULL, OlapBuilderBaseDataView.NAME.getName());
        }
    }
}
