package rallemex.dorvefen.ux.admin.queries.configuration.file;

/**
 * The configuration files of the server shown by the admin: the server configuration and the
 * notifications configuration.
 */
public enum UxServerConfFileType {
  /**
   * Names are sent as the type parameter. Unknown is the default passed when parsing it and maps
   * to no file.
   */
  Conf,
  ConfNotifs,
  Unknown
}
