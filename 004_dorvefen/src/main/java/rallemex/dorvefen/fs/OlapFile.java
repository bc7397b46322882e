package rallemex.dorvefen.fs;

import rallemex.common.fs.CdVFilePath;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * A file (or directory) of an OlapFileSystem: its path is relative to the root of the file system
 * ('/' separated).
 */
public class OlapFile {

  private final OlapFileSystem fileSystem;

  private final File underlying;

  /**
   * Package-private: instances come from OlapFileSystem, which canonicalizes the file and, under a
   * root, checks that it stays inside.
   */
  OlapFile(OlapFileSystem fileSystem, File underlying) {
    this.fileSystem = fileSystem;
    this.underlying = underlying;
  }

  public OlapFileSystem getFileSystem() {
    return fileSystem;
  }

  /**
   * The actual file; for the code that has to go around the file system.
   */
  public File __getUnderlying() {
    // Bypasses the path handling of the file system, so a caller sees real machine paths here.
    return underlying;
  }

  public String getName() {
    final String name = underlying.getName();
    // a file system root (e.g. "C:\") has no name
    return name.isEmpty() ? underlying.getPath() : name;
  }

  /**
   * The path within the file system (what create(String) takes back).
   */
  public String getPath() {
    // Relative to the root with '/' separators, or the empty string for the root itself; absolute
    // when there is no root.
    return fileSystem.toPath(underlying);
  }

  public boolean exists() {
    return underlying.exists();
  }

  public boolean isDirectory() {
    return underlying.isDirectory();
  }

  public boolean isFile() {
    return underlying.isFile();
  }

  public long length() {
    return underlying.length();
  }

  public InputStream createInputStream() throws IOException {
    // The caller closes the stream. A missing file or a directory throws FileNotFoundException.
    return new BufferedInputStream(new FileInputStream(underlying));
  }

  /**
   * A UTF-8 print stream writing the file (replaced if existing).
   */
  public PrintStream createPrintStream() throws IOException {
    // The caller closes the stream. PrintStream does not throw on write errors; it reports them
    // through checkError().
    return new PrintStream(new FileOutputStream(underlying), false, StandardCharsets.UTF_8);
  }

  /**
   * Walks the files of this directory (and of its sub directories) accepted by the filter.
   */
  public void processAllFiles(DirectoryStream.Filter<? super Path> filter, Consumer<CdVFilePath> action) throws IOException {
    // The walk is done by the virtual file system. Each accepted file is handed to the action as a
    // CdVFilePath.
    fileSystem.getVfs().forEachFile(underlying, filter, action);
  }

  @Override
  public String toString() {
    // Same as getPath(), so a logged file shows the path a user would type.
    return getPath();
  }
}
