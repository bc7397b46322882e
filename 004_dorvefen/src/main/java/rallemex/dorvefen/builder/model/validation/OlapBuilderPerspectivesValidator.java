package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;

/**
 * Perspectives must be licensed, have a name and a cube (except the default one).
 */
public class OlapBuilderPerspectivesValidator extends OlapBuilderValidator<IOlapBuilderSchemaDef, IOlapBuilderPerspectiveDef> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schema, IOlapBuilderPerspectiveDef perspective) {
        if (!context.isPerspectivesLicensed()) {
            context.addError(OlapBuilderErrorCode.PERSPECTIVE_NOT_LICENSED, getNullableString(perspective.getName()));
            // Without the license no other check is made, so a perspective gets only this one
            // error.
            return;
        }
        if (perspective.getName() == null || perspective.getName().trim().isEmpty()) {
            context.addError(OlapBuilderErrorCode.FIELD_IS_EMPTY, "name");
        }
        // The default perspective may have no cube.
        if (!perspective.isDefault() && perspective.getCube() == null) {
            context.addError(OlapBuilderErrorCode.PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH, getNullableString(perspective.getName()), getNullableString(perspective.getCubeId()));
        }
    }
}
