package rallemex.dorvefen.olap.entity.result.tidy;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Base of the tidy tables serialized as JSON with a Gson stream writer.
 */
public abstract class OlapResSerializableTidyTable {
  /**
   * Each helper writes one name/value pair, so the writer must be inside a JSON object.
   */
  protected static void serialize(JsonWriter w, String name, String value) throws IOException {
    w.name(name).value(value);
  }

  protected static void serialize(JsonWriter w, String name, long value) throws IOException {
    w.name(name).value(value);
  }

  protected static void serialize(JsonWriter w, String name, boolean value) throws IOException {
    w.name(name).value(value);
  }
}
