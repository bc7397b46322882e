/*
 * Maps each persistent string type to the repository that stores it. Only the MDX type is
 * registered, backed by files in the given MDX queries directory.
 */
package rallemex.dorvefen.gwt.server.repository;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.PersistentString;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CompositeTypeRepository {
  private final Map<PersistentString.PersistentStringType, StringRepository> repositories = new HashMap<>();

  public CompositeTypeRepository(CdVFileSystem vfs, File tmpDirectory, File mdxQueriesDirectory) {
    repositories.put(PersistentString.PersistentStringType.MDX, new MdxQueryRepository(vfs, mdxQueriesDirectory));
  }

  /**
   * Returns null for any type other than MDX.
   */
  public StringRepository getRepository(PersistentString.PersistentStringType type) {
    return repositories.get(type);
  }
}
