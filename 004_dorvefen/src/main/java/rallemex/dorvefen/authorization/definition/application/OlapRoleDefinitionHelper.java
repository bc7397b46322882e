package rallemex.dorvefen.authorization.definition.application;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;

/**
 * Once registered (at server startup), the roles definitions read from XML are completed: the
 * applications added since they were written are given to them (see
 * OlapRoleApplicationsDefinition.afterUnmarshal).
 */
public final class OlapRoleDefinitionHelper {

    /**
     * volatile, so a registration made at startup is seen by threads that later unmarshal roles.
     */
    private static volatile boolean registered;

    private OlapRoleDefinitionHelper() {
    }

    public static void registerJaxbListeners() {
        registered = true;
    }

    /**
     * Does nothing before registration. A role without applications is left as read.
     */
    public static void onAfterUnmarshal(OlapRoleDefinition definition) {
        if (!registered) {
            return;
        }
        final OlapRoleApplicationsDefinition applications = definition.getApplicationsPermissions();
        if (applications != null) {
            applications.afterUnmarshal();
        }
    }
}
