/*
 * Lets an object serialize itself by driving a JsonWriter.
 */
package rallemex.common.gvi.json.serializer;

public interface JsonWriteable {
    void write(JsonWriter writer);
}
