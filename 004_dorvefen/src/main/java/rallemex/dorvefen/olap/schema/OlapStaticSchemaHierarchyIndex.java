package rallemex.dorvefen.olap.schema;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;

/**
 * The index of a hierarchy defined in the schema: fixed once the schema is built.
 */
public class OlapStaticSchemaHierarchyIndex extends OlapSchemaHierarchyIndex {

    public OlapStaticSchemaHierarchyIndex(OlapHierarchy hierarchy, int value) {
        super(hierarchy, value);
    }

    /**
     * Only dynamic hierarchy indexes may be reset. A schema hierarchy index is fixed, so any reset
     * is an internal error.
     */
    @Override
    public void resetForDynamicHierarchy(int index) {
        throw new RuntimeException("internal error : the index of the schema hierarchy [" + hierarchy.getNameX() + "] cannot be reset");
    }
}
