package rallemex.dorvefen.authorization.validation.application;

import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationFeatureDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionValidationContext;

import java.util.List;

/**
 * Checks the applications permissions of a role: each application has its features, known ones,
 * and at most one when the application allows a single one.
 */
public class OlapRoleApplicationsDefinitionValidator extends OlapRoleAbstractDefinitionValidator<OlapRoleDefinition, OlapRoleApplicationsDefinition> {

    @Override
    protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleDefinition owner, OlapRoleApplicationsDefinition me) {
        final List<OlapRoleApplicationDefinition> applications = me.getPermissions();
        // A null list gives one error and nothing else is checked.
        if (applications == null) {
            context.addError(OlapRoleApplicationsDefinition.PERMISSIONS, OlapRoleDefinitionErrorCode.FIELD_IS_NULL, OlapRoleApplicationsDefinition.PERMISSIONS.getName());
            return;
        }
        for (OlapRoleApplicationDefinition application : applications) {
            final List<OlapRoleApplicationFeatureDefinition> features = application.getFeatures();
            // An application without features is reported and its other checks are skipped.
            if (features == null) {
                context.addError(OlapRoleDefinitionErrorCode.APP_MISSING_FEATURES, application.getName());
                continue;
            }
            // The reference has every feature expected for this application. It is used to find
            // unexpected and missing features.
            final OlapRoleApplicationDefinition reference = OlapRoleApplicationsDefinition.fromName(application.getName(), features).createAsEnabled();
            // Counts only known, enabled features: two known enabled features plus one unknown
            // feature give 2.
            int enabled = 0;
            for (OlapRoleApplicationFeatureDefinition feature : features) {
                if (feature.getName() == null) {
                    context.addError(OlapRoleDefinitionErrorCode.APP_MISSING_FEATURE_NAME, application.getName());
                } else if (reference.getFeature(feature.getName()) == null) {
                    context.addError(OlapRoleDefinitionErrorCode.APP_UNEXPECTED_FEATURE, application.getName(), feature.getName());
                } else if (feature.isEnabled()) {
                    enabled++;
                }
            }
            // Every expected feature must be listed, whether enabled or not.
            for (OlapRoleApplicationFeatureDefinition feature : reference.getValidatedFeatures()) {
                if (application.getFeature(feature.getName()) == null) {
                    context.addError(OlapRoleDefinitionErrorCode.APP_MISSING_FEATURE, application.getName(), feature.getName());
                }
            }
            // With a single selection application, two enabled features give
            // APP_MULTI_SELECT_FEATURE.
            if (application.isSingleSelectionFeature() && enabled > 1) {
                context.addError(OlapRoleDefinitionErrorCode.APP_MULTI_SELECT_FEATURE, application.getName());
            }
        }
    }
}
