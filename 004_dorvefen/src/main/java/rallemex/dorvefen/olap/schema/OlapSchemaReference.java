package rallemex.dorvefen.olap.schema;

/**
 * The schema an entity belongs to; it changes when the schema is merged into another one.
 */
public class OlapSchemaReference {

    // the owner, not a part of the entity: not serialized with it (e.g. the members of a tidy table)
    private transient volatile OlapSchema schema;

    public OlapSchemaReference(OlapSchema schema) {
        this.schema = schema;
    }

    public OlapSchema getSchema() {
        return schema;
    }

    /**
     * Called when the schema is merged into another one. The field is volatile so readers on other
     * threads see the new owner.
     */
    public void resetForSchema(OlapSchema otherSchema) {
        this.schema = otherSchema;
    }
}
