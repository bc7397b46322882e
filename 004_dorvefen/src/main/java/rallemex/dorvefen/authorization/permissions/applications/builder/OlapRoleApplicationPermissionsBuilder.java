package rallemex.dorvefen.authorization.permissions.applications.builder;

import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationFeatureDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationFeaturePermissions;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the applications permissions of a role from its definition: every known application is
 * present, with the enabled features of the definition (none when the definition lacks it).
 */
public final class OlapRoleApplicationPermissionsBuilder {

    private OlapRoleApplicationPermissionsBuilder() {
    }

    public static OlapRoleApplicationPermissions create(String debug, OlapRoleApplicationsDefinition definition) {
        final List<OlapRoleApplicationFeaturePermissions> applications = new ArrayList<>();
        // Only known applications are kept, in their known order. An application the definition
        // names but that is not known is dropped.
        for (OlapRoleApplicationDefinition known : OlapRoleApplicationsDefinition.createAllPermissionsAsDisabled()) {
            // When this is null, the application is still listed, with no features.
            final OlapRoleApplicationDefinition defined = definition.getPermissions(known.getName());
            final List<String> features = new ArrayList<>();
            if (defined != null && defined.getFeatures() != null) {
                for (OlapRoleApplicationFeatureDefinition feature : defined.getFeatures()) {
                    // Disabled features and features the application does not know are skipped.
                    // For example, an enabled "app.reportGadget.writer" gives
                    // ["app.reportGadget.writer"].
                    if (feature.isEnabled() && known.getFeature(feature.getName()) != null) {
                        features.add(feature.getName());
                    }
                }
            }
            applications.add(new OlapRoleApplicationFeaturePermissions(known.getName(), features));
        }
        return new OlapRoleApplicationPermissions(debug, applications);
    }
}
