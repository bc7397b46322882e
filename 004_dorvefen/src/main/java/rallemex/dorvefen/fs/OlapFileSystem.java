package rallemex.dorvefen.fs;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.runtime.OlapRuntime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The files a user may reach, under a root directory: a path given by a user is resolved under it
 * and must not escape it (e.g. with ".."). Without a root, the whole machine is reachable and the
 * paths are absolute.
 */
public class OlapFileSystem {

  private final CdVFileSystem vfs;

  @Nullable
  private final File root;

  private OlapFileSystem(CdVFileSystem vfs, @Nullable File root) {
    this.vfs = vfs;
    // The root is canonicalized once, so the prefix check of create() compares canonical paths on
    // both sides.
    this.root = root != null ? canonical(root) : null;
  }

  public static OlapFileSystem createFileSystem(CdVFileSystem vfs, @Nullable File root) {
    return new OlapFileSystem(vfs, root);
  }

  /**
   * The data files of a tenant (or of the root) under the configured file system root (when the
   * runtime gives one), otherwise under its data directory.
   */
  public static OlapFileSystem createDataFileSystem(OlapRuntime runtime, @Nullable File fileSystemRoot, OlapDirectoriesResolved directories) {
    final File root = runtime.getDataFileSystemRoot(fileSystemRoot);
    // The data directory is the fallback root, so a data file system always has a root.
    return new OlapFileSystem(directories.getVfs(), root != null ? root : directories.getDataDirectory());
  }

  public CdVFileSystem getVfs() {
    return vfs;
  }

  /**
   * Whether the files are constrained under a root directory.
   */
  public boolean isConstraint() {
    return root != null;
  }

  @Nullable
  public File getRoot() {
    return root;
  }

  private static File canonical(File file) {
    try {
      return file.getCanonicalFile();
    } catch (IOException ex) {
      // Falls back to the absolute path when the canonical one cannot be computed (an I/O error).
      return file.getAbsoluteFile();
    }
  }

  /**
   * The file at the (untrusted) path; throws when the path leads outside the root.
   */
  public OlapFile create(String path) {
    final File file;
    if (root == null) {
      // Without a root the path is taken as given: absolute, or relative to the working directory.
      file = canonical(new File(path));
    } else {
      // An empty path stands for the root itself.
      file = canonical(path.isEmpty() ? root : new File(root, path));
      // The separator is appended so that a sibling sharing the prefix is refused, e.g. root /data
      // and file /data2/x.
      if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
        throw new RuntimeException("the path [" + path + "] is outside of the file system");
      }
    }
    return new OlapFile(this, file);
  }

  /**
   * The file named in the directory.
   */
  public OlapFile create(OlapFile directory, String name) {
    final String parent = directory.getPath();
    // The root has the empty path, so a child of the root gets no leading '/': "" and "a" give
    // "a", while "dir" and "a" give "dir/a".
    return create(parent.isEmpty() ? name : parent + "/" + name);
  }

  String toPath(File file) {
    if (root == null) {
      return file.getPath();
    }
    // The root maps to "", which is what create("") takes back.
    if (file.equals(root)) {
      return "";
    }
    // Windows separators become '/', e.g. root C:\data and file C:\data\a\b give "a/b".
    return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
  }

  /**
   * The roots: the root directory, or the file system roots of the machine (directories first when
   * asked, then by name), at most maxCount of them.
   */
  public List<OlapFile> sortedList(int maxCount, boolean directoriesFirst) {
    if (root != null) {
      // maxCount is not applied here, since there is a single root. The list is mutable, like the
      // one of the other branch.
      return new ArrayList<>(List.of(new OlapFile(this, root)));
    }
    final File[] roots = File.listRoots();
    // A null from listRoots() is read as no root.
    return sorted(roots != null ? roots : new File[0], maxCount, directoriesFirst);
  }

  /**
   * The files of the directory at the path (directories first when asked, then by name), at most
   * maxCount of them.
   */
  public List<OlapFile> sortedList(int maxCount, String path, boolean directoriesFirst) {
    // The path goes through create(), so it is checked against the root before anything is listed.
    final File directory = create(path).__getUnderlying();
    final File[] files = directory.listFiles();
    // listFiles() gives null when the path is not a readable directory; that gives an empty list.
    return sorted(files != null ? files : new File[0], maxCount, directoriesFirst);
  }

  private List<OlapFile> sorted(File[] files, int maxCount, boolean directoriesFirst) {
    // Case-insensitive order, so "b" sorts after "A".
    Comparator<File> comparator = Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER);
    if (directoriesFirst) {
      // false sorts before true, so directories (key !isDirectory() false) come first, then by
      // name.
      comparator = Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(comparator);
    }
    // The array is copied, so sorting does not reorder the caller's array.
    final List<File> list = new ArrayList<>(Arrays.asList(files));
    list.sort(comparator);
    final List<OlapFile> result = new ArrayList<>();
    for (File file : list) {
      // A maxCount of zero or less gives an empty list.
      if (result.size() >= maxCount) {
        break;
      }
      // Each file is canonicalized, like the files create() gives.
      result.add(new OlapFile(this, canonical(file)));
    }
    return result;
  }
}
