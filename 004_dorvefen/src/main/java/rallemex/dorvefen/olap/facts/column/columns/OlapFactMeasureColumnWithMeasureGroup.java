package rallemex.dorvefen.olap.facts.column.columns;

/**
 * Id of a fact column that belongs to a measure group of a cube.
 */
public abstract class OlapFactMeasureColumnWithMeasureGroup implements IOlapFactColumnId {

    protected final String cubeName;
    protected final String measureGroupName;

    protected OlapFactMeasureColumnWithMeasureGroup(String cubeName, String measureGroupName) {
        this.cubeName = cubeName;
        this.measureGroupName = measureGroupName;
    }

    public String getCubeName() {
        return cubeName;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }

    /**
     * The base answers false, so only an overriding subclass can mark a column as distinct count.
     */
    public boolean isDistinctCount() {
        return false;
    }
}
