package rallemex.dorvefen.authorization.validation.common;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the validation of a role definition (its errors go to the context's error manager).
 */
public final class OlapRoleDefinitionValidationHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private OlapRoleDefinitionValidationHelper() {
    }

    /**
     * Runs the definition's own validator and records any RuntimeException as an error instead of
     * letting it escape, so the caller can go on validating other definitions. The parent may be
     * null.
     */
    public static void validateDefinition(OlapRoleDefinitionValidationContext context, @Nullable OlapRoleDefinitions parent, OlapRoleDefinition definition) {
        try {
            definition.getValidator().validate(context, parent, definition);
        } catch (RuntimeException ex) {
            context.getErrorManager().addException(ex);
        }
    }
}
