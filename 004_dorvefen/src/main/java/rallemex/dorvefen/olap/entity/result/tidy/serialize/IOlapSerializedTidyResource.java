package rallemex.dorvefen.olap.entity.result.tidy.serialize;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A serialized result (e.g. a tidy table as JSON) kept aside until written into the response.
 */
public interface IOlapSerializedTidyResource {
  /**
   * Writes the (uncompressed) content.
   */
  void write(OutputStream out) throws IOException;

  /**
   * Frees the resource (e.g. deletes its file); it can no longer be written.
   */
  void release();
}
