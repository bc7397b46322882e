package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.dorvefen.olap.component.schemas.OlapSnapshotFile;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The lookup of an offline snapshot by the name the client sends (a directory directly in the
 * offline directory, never outside it).
 */
abstract class UxOfflineSnapshots {

  private UxOfflineSnapshots() {
  }

  @Nullable
  static OlapSnapshotFile lookup(UxQueryContext queryContext, @Nullable String name) {
    // Only a bare directory name passes. If it contains a separator, File.getName differs: "a/b"
    // gives "b", which is not equal to "a/b". "." and ".." would point at the offline directory
    // itself or its parent.
    if (name == null || name.isEmpty() || !name.equals(new File(name).getName()) || name.equals("..") || name.equals(".")) {
      return null;
    }
    // Null is also possible here when the engine knows no snapshot of that name.
    return queryContext.getOlapEngineComponent().getOfflineSnapshot(queryContext.asRuntimeContext(), name);
  }
}
