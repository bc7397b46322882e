package rallemex.dorvefen.olap.schema;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;

/**
 * The index of a hierarchy added to a loaded schema (e.g. a category hierarchy): it may be given
 * another index of the schema later on.
 */
public class OlapDynamicSchemaHierarchyIndex extends OlapSchemaHierarchyIndex {

    public OlapDynamicSchemaHierarchyIndex(OlapSchema schema, OlapHierarchy hierarchy, int value) {
        super(hierarchy, value);
    }

    @Override
    public void resetForDynamicHierarchy(int index) {
        // setValue also rebuilds the dimensionality for the new index.
        setValue(index);
    }
}
