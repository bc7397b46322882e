/*
 * Immutable millisecond durations for the dimension, many-to-many, facts and total phases,
 * readable within the package.
 */
package rallemex.dorvefen.olap.schema.stats;

public class OlapSchemaTimingStats {
    final long dimensionMS;
    final long many2manyMS;
    final long factsMS;
    final long totalMS;

    public OlapSchemaTimingStats(long dimensionMS, long many2manyMS, long factsMS, long totalMS) {
        this.dimensionMS = dimensionMS;
        this.many2manyMS = many2manyMS;
        this.factsMS = factsMS;
        this.totalMS = totalMS;
    }
}
