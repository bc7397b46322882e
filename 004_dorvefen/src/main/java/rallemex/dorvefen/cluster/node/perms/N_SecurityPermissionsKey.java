package rallemex.dorvefen.cluster.node.perms;

import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;

/**
 * Key of the permission bitmap of a role on one bitmap container; the permissions definition is
 * compared by identity so a switched definition never reuses a stale bitmap.
 */
public final class N_SecurityPermissionsKey {

    /**
     * Key of the permissions definition of a role on a schema.
     */
    public static final class RoleSchema {
        /**
         * Compares role and schema by value only, so it groups every key of a role on a schema
         * whatever the definition or container.
         */
        private final String role;
        private final S_SchemaRef schemaRef;

        public RoleSchema(String role, S_SchemaRef schemaRef) {
            this.role = role;
            this.schemaRef = schemaRef;
        }

        public String getRole() {
            return role;
        }

        public S_SchemaRef getSchemaRef() {
            return schemaRef;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RoleSchema)) {
                return false;
            }
            RoleSchema that = (RoleSchema) o;
            // Role and schema ref must be non-null; equals and hashCode dereference them.
            return role.equals(that.role) && schemaRef.equals(that.schemaRef);
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal keys hash alike.
            return 31 * role.hashCode() + schemaRef.hashCode();
        }
    }

    private final String role;
    private final S_SchemaRef schemaRef;
    private final S_FactPermsDef permsDef;
    /**
     * Compared by identity, like permsDef.
     */
    private final N_FactBitmapContainer measureGroup;

    public N_SecurityPermissionsKey(String role, S_SchemaRef schemaRef, S_FactPermsDef permsDef, N_FactBitmapContainer measureGroup) {
        this.role = role;
        this.schemaRef = schemaRef;
        this.permsDef = permsDef;
        this.measureGroup = measureGroup;
    }

    public String getRole() {
        return role;
    }

    public S_SchemaRef getSchemaRef() {
        return schemaRef;
    }

    public S_FactPermsDef getPermsDef() {
        return permsDef;
    }

    public N_FactBitmapContainer getMeasureGroup() {
        return measureGroup;
    }

    public RoleSchema asRoleSchema() {
        return new RoleSchema(role, schemaRef);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof N_SecurityPermissionsKey)) {
            return false;
        }
        N_SecurityPermissionsKey that = (N_SecurityPermissionsKey) o;
        // Definition and container are compared with ==. An equal but distinct definition object
        // makes a different key, so its bitmap is built anew.
        return role.equals(that.role) && schemaRef.equals(that.schemaRef) && permsDef == that.permsDef
                && measureGroup == that.measureGroup;
    }

    @Override
    public int hashCode() {
        int result = role.hashCode();
        result = 31 * result + schemaRef.hashCode();
        // Identity hashes agree with the == tests in equals.
        result = 31 * result + System.identityHashCode(permsDef);
        result = 31 * result + System.identityHashCode(measureGroup);
        return result;
    }
}
