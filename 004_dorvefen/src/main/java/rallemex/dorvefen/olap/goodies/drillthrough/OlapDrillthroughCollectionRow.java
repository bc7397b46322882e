package rallemex.dorvefen.olap.goodies.drillthrough;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.List;

/**
 * One row of a drillthrough result: a value per column.
 */
public class OlapDrillthroughCollectionRow {

    private final List<OlapScalarEntity> entities;

    /**
     * The list is kept as given, not copied, so later changes to it show in the row.
     */
    public OlapDrillthroughCollectionRow(List<OlapScalarEntity> entities) {
        this.entities = entities;
    }

    public List<OlapScalarEntity> getEntities() {
        return entities;
    }

    public int size() {
        return entities.size();
    }
}
