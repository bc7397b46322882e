package rallemex.dorvefen.ux.admin.queries.configuration.properties;

/**
 * The pages of the server configuration.
 */
public enum UxServerConfType {
  Cluster,
  Directories,
  JavaProperties,
  License,
  NetworkInterfaces,
  OlapProperties,
  ServerProperties,
  UserDefinedProperties,
  Version,
  /**
   * Default that parseQuery uses when the request has no type.
   */
  Unknown
}
