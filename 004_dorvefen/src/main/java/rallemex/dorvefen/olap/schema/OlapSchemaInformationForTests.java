/*
 * Pairs a schema information with three public mutable facts-bitmap counters that tests read and
 * set directly.
 */
package rallemex.dorvefen.olap.schema;

public class OlapSchemaInformationForTests {
    public final OlapSchemaInformation info;

    public long factsBitmapsCount;
    public long factsBitmapsSizeOf;
    public long factsBitmapsSerializedSizeOf;

    public OlapSchemaInformationForTests(OlapSchemaInformation info) {
        this.info = info;
    }
}
