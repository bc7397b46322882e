package rallemex.dorvefen.fs;

/**
 * Selects files by name.
 */
@FunctionalInterface
public interface OlapFileNameFilter {

  /**
   * Only the bare name is given, not its directory; true keeps the file.
   */
  boolean accept(String fileName);
}
