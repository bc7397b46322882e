package rallemex.dorvefen.authorization.definition.common;

/**
 * A named part of a role definition.
 */
public interface IOlapRoleNamedDefinition {

    /**
     * OlapRoleDefinitions looks roles up by this name.
     */
    String getName();
}
