package rallemex.dorvefen.olap.entity.result.tidy.serialize;

/**
 * Where the serialized results are kept until written.
 */
public enum OlapSerializedTidyResourceMode {
  /**
   * FILE matches the temporary files made by OlapSerializedTidyResourceFactory.
   */
  FILE,
  MEMORY
}
