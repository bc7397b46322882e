package rallemex.dorvefen.olap.entity.result.tidy.serialize;

/**
 * Compression of the serialized results kept until written.
 */
public enum OlapSerializedTidyResourceCompression {
  /**
   * Resources created by OlapSerializedTidyResourceFactory always use LZ4.
   */
  NONE,
  LZ4
}
