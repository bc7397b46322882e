package rallemex.dorvefen.authorization.definition.common;

import org.jetbrains.annotations.Nullable;

/**
 * A part of a role definition whose default value depends on its owner (e.g. every application
 * enabled for a full control role).
 */
public interface IOlapRoleConstraintDefaultValueDefinition {

    /**
     * The owner may be null, so implementations must handle that case.
     */
    void setupConstrainedDefaultValues(@Nullable Object owner);
}
