/*
 * A generic store for named strings saved as XML beans in one base directory. It hands reading and
 * writing to an XML bean file repository and directory operations to a virtual file system. Every
 * method taking a relative path first resolves it against the base directory and rejects paths
 * that normalize outside it. Listing methods log I/O failures and return an empty result instead
 * of throwing, while save, rename and mkdir pass failures to the caller. Subclasses supply the
 * extension, a label and the concrete entity class.
 */
package rallemex.dorvefen.gwt.server.repository;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.repository.CdXmlBean;
import rallemex.common.repository.CdXmlBeanFileRepository;
import rallemex.common.repository.CdXmlBeanFileRepositoryConsumer;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.PersistentString;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class StringRepository<UI_MODEL extends PersistentString, T extends StringRepository.PersistentStringEntity<UI_MODEL>> {
  private final CdVFileSystem vfs;
  private final CdXmlBeanFileRepository<T> repository;

  @SuppressWarnings("unchecked")
  public StringRepository(CdVFileSystem vfs,
                          File mdxQueriesDirectory,
                          String extension,
                          String friendlyName,
                          Class<? extends PersistentStringEntity> clazz) {
    this.vfs = vfs;
    // The bean repository is built as a raw type, which is why the constructor suppresses
    // unchecked warnings; clazz is not checked against T here.
    this.repository = new CdXmlBeanFileRepository(vfs,
        mdxQueriesDirectory,
        "UTF-8",
        extension,
        friendlyName,
        clazz);
  }

  public CdVFileSystem getVfs() {
    return vfs;
  }

  public File getRepositoryBaseDirectory() {
    return repository.getBeanDirectory();
  }

  /**
   * Both paths are made absolute and normalized before their path elements are compared. With base
   * /data/mdx, "team/q1" resolves to /data/mdx/team/q1 and is accepted. "../etc" normalizes to
   * /data/etc and throws IllegalArgumentException.
   */
  private File resolveInRepository(String relativePath) {
    Path base = getRepositoryBaseDirectory().toPath().toAbsolutePath().normalize();
    File file = new File(getRepositoryBaseDirectory(), relativePath);
    if (!file.toPath().toAbsolutePath().normalize().startsWith(base)) {
      throw new IllegalArgumentException(String.format("the path [%s] is outside of the repository", relativePath));
    }
    return file;
  }

  public Iterable<File> getDirectories(String relativePath) {
    File parentDirectory = resolveInRepository(relativePath);

    try {
      List<File> directories = new ArrayList<>();
      // Keeps only visible directories that isRevFolder does not flag; files and hidden entries
      // are skipped.
      vfs.forEachFile(parentDirectory,
          entry -> {
            File dir = entry.toFile();
            return dir.isDirectory() && !dir.isHidden() && !CdVFileSystem.isRevFolder(dir);
          },
          vPath -> directories.add(vPath.path.toFile()));
      return directories;
    } catch (IOException ex) {
      OlapLoggers.UX_REQUEST.error("[UX] could not retrieve the MDX directories for " + parentDirectory.getPath(), ex);
      return Collections.emptyList();
    }
  }

  @SuppressWarnings("unchecked")
  public T findEntryByPath(String relativePath) {
    return repository.unmarshallBean(resolveInRepository(relativePath));
  }

  public Iterable<T> getEntries(String relativePath) {
    // Called only for its check. The returned file is discarded and the raw relative path is
    // handed to the bean repository, so a path outside the base throws before any reading.
    resolveInRepository(relativePath);
    try {
      return repository.unmarshallBeans(relativePath);
    } catch (IOException ex) {
      OlapLoggers.UX_REQUEST.error("[UX] could not retrieve the MDX entries for " + relativePath, ex);
      return Collections.emptyList();
    }
  }

  public <E extends Exception> void saveEntryForUX(String relativeDirectory,
                                                   T queryEntry,
                                                   CdXmlBeanFileRepositoryConsumer<File, byte[], E> callback) throws E {
    // The target directory is checked before saving. The callback and its exception type come from
    // the caller, so E propagates unchanged.
    File mdxDirectory = resolveInRepository(relativeDirectory);
    repository.saveBeanForUX(mdxDirectory, queryEntry, callback);
  }

  /**
   * Unlike the relative-path methods, delete, renameTo and mkdir take File objects directly and do
   * not pass through resolveInRepository.
   */
  public boolean delete(File path) {
    return vfs.delete(path);
  }

  public boolean renameTo(File oldDir, File newDir) throws IOException {
    // Returns true whenever moveDirectory returns normally; failures reach the caller as
    // exceptions.
    vfs.moveDirectory(oldDir, newDir);
    return true;
  }

  public boolean mkdir(File dir) throws IOException {
    // When mkdir reports failure, an existing directory gives false, while anything else, such as
    // a plain file at that path, raises IOException.
    if (!vfs.mkdir(dir)) {
      // check that we're not trying to create a file which exists
      if (dir.isDirectory()) {
        return false; // unable to create directory because it's existing
      } else {
        throw new IOException(String.format("could not create the requested directory [%s]", dir.getAbsolutePath()));
      }
    }
    return true; // directory created
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public abstract static class PersistentStringEntity<UI_MODEL extends PersistentString> implements CdXmlBean {
    public static final String FILE_ENCODING = "UTF-8";

    @XmlElement(name = "name", required = true)
    private String name;

    @XmlElement(name = "content", required = false)
    protected String content;

    /**
     * Excluded from XML, so after unmarshalling it stays null until setXmlFile is called.
     */
    @XmlTransient
    @Nullable
    protected File xmlFile;

    protected PersistentStringEntity() {
    }

    public PersistentStringEntity(@Nullable File xmlFile, UI_MODEL uiModel) {
      this.xmlFile = xmlFile;
      this.name = uiModel.getName();
      content = uiModel.getContent();
    }

    @Nullable
    public File getXmlFile() {
      return xmlFile;
    }

    @XmlTransient
    public void setXmlFile(File xmlFile) {
      this.xmlFile = xmlFile;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getContent() {
      return content;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
