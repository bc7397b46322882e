package rallemex.dorvefen.server.repository.fs;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.directories.OlapClusterConfiguration;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapFileSystem;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDocFile;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsMimeTypes;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.repository.Binary;
import rallemex.dorvefen.server.repository.NodeMeta;
import rallemex.dorvefen.server.repository.PathNotFoundException;
import rallemex.dorvefen.server.repository.Repository;
import rallemex.dorvefen.server.repository.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The docs repository stored as plain files and directories below a root directory. A label is a
 * directory and a doc a file; the permissions (sharings) of a node are kept in a JSON meta file:
 * "&lt;dir&gt;/.meta" for a directory, "&lt;name&gt;.meta" next to a file. Meta files, the lock
 * file and the temporary/revision files of the virtual file system are not nodes.
 */
public class FileRepository extends Repository<FileSession, FileNode> {

    public static final OlapPathEntry META_FILE_EXTENSION = OlapPathEntry.create(".meta");

    protected final CdVFileSystem vfs;

    protected final OlapFileSystem fs;

    private final boolean docs;

    protected FileRepository(CdVFileSystem vfs, OlapDocsMimeTypes mimeTypes, boolean docs) {
        this(OlapFileSystem.createFileSystem(vfs, null), mimeTypes, docs);
    }

    protected FileRepository(OlapFileSystem fs, OlapDocsMimeTypes mimeTypes, boolean docs) {
        super(mimeTypes);
        this.vfs = fs.getVfs();
        this.fs = fs;
        this.docs = docs;
    }

    // factories

    /**
     * A repository below the directory (created when missing).
     *
     * @param clustered informative only (a file repository shared by a cluster relies on the
     *                  shared file system)
     */
    public static FileRepository create(CdVFileSystem vfs, boolean clustered, OlapDocsMimeTypes mimeTypes, File directory, boolean docs) throws RepositoryException {
        if (!directory.exists() && !vfs.mkdir(directory) && !directory.isDirectory()) {
            throw new RepositoryException("could not create the repository directory [" + directory.getAbsolutePath() + "]");
        }
        if (!directory.isDirectory()) {
            throw new RepositoryException("the repository location is not a directory [" + directory.getAbsolutePath() + "]");
        }
        OlapLoggers.DOC_REPOSITORY.info("[docs] starting the " + (docs ? "docs" : "files") + " (file) repository [" + directory.getAbsolutePath() + "]" + (clustered ? " (clustered)" : ""));
        return new FileRepository(OlapFileSystem.createFileSystem(vfs, directory), mimeTypes, docs);
    }

    public static FileRepository create(CdVFileSystem vfs, OlapClusterConfiguration cluster, OlapDocsMimeTypes mimeTypes, File directory, boolean docs) throws RepositoryException {
        return create(vfs, cluster.isInCluster(), mimeTypes, directory, docs);
    }

    /**
     * A repository over the files of the file system (constrained or not to its root).
     */
    public static FileRepository create(OlapDocsMimeTypes mimeTypes, OlapFileSystem fileSystem, boolean docs) {
        return new FileRepository(fileSystem, mimeTypes, docs);
    }

    public static FileRepository empty(CdVFileSystem vfs, OlapDocsMimeTypes mimeTypes) {
        return new FileRepositoryEmpty(vfs, mimeTypes);
    }

    @Override
    public boolean isDocs() {
        return docs;
    }

    @Override
    public void shutdown() {
        OlapLoggers.DOC_REPOSITORY.info("[docs] (file) repository stopped");
    }

    @Override
    public void logConfiguration() {
        final File root = fs.getRoot();
        OlapLoggers.DOC_REPOSITORY.info("[docs] (file) repository root [" + (root != null ? root.getAbsolutePath() : "<file system>") + "] docs:" + docs);
    }

    @Override
    public OlapPath root() {
        return OlapPath.ROOT;
    }

    @Override
    public FileSession login(String userName, String roleName, boolean readOnly, @Nullable OlapRoleFlatDocsProfile profile) throws RepositoryException {
        return new FileSession(this, readOnly, userName, roleName, profile);
    }

    @Override
    protected File createTmpFileForDownload(File directory, String extension) throws IOException {
        return createTmpFile(directory, "docs-download-", extension);
    }

    @Override
    protected File createTmpFileForUpload(File directory, String extension) throws IOException {
        return createTmpFile(directory, "docs-upload-", extension);
    }

    private static File createTmpFile(File directory, String prefix, String extension) throws IOException {
        if (!directory.exists()) {
            Files.createDirectories(directory.toPath());
        }
        final String suffix = extension.isEmpty() || extension.startsWith(".") ? extension : "." + extension;
        final File file = File.createTempFile(CdVFileSystem.TMP_PREFIX + prefix, suffix, directory);
        file.deleteOnExit();
        return file;
    }

    // files

    protected OlapFile olapFile(OlapPath absPath) throws RepositoryException {
        try {
            return fs.create(FilePathUtils.toFilePath(absPath));
        } catch (RuntimeException ex) {
            // outside of the file system root
            throw new PathNotFoundException(absPath.toErrorPath());
        }
    }

    protected File file(OlapPath absPath) throws RepositoryException {
        return olapFile(absPath).__getUnderlying();
    }

    /**
     * Meta, lock, temporary and revision files are not nodes.
     */
    protected boolean isHidden(OlapPath absPath, File file) {
        final String name = file.getName();
        if (name.equals(META_FILE_EXTENSION.getName()) || name.endsWith(META_FILE_EXTENSION.getName())) {
            return true;
        }
        if (absPath.equals(FILE_REPOSITORY_LOCK_NAME)) {
            return true;
        }
        return CdVFileSystem.isTemporary(file.toPath()) || CdVFileSystem.isRevFolder(file);
    }

    private static File metaFile(File file) {
        if (file.isDirectory()) {
            return new File(file, META_FILE_EXTENSION.getName());
        }
        return new File(file.getParentFile(), file.getName() + META_FILE_EXTENSION.getName());
    }

    private FileNode node(FileSession session, OlapPath absPath) throws RepositoryException {
        final OlapFile file = olapFile(absPath);
        if (!file.exists() || (!absPath.isEmpty() && isHidden(absPath, file.__getUnderlying()))) {
            throw new PathNotFoundException(absPath.toErrorPath());
        }
        return new FileNode(session, file);
    }

    @Override
    public boolean isAncestorOf(FileSession session, OlapPath ancestorPath, OlapPath absPath) throws RepositoryException {
        return absPath.size() > ancestorPath.size() && absPath.startsWith(ancestorPath);
    }

    @Override
    public boolean nodeExists(FileSession session, OlapPath absPath) throws RepositoryException {
        try {
            final File file = file(absPath);
            return file.exists() && (absPath.isEmpty() || !isHidden(absPath, file));
        } catch (PathNotFoundException ex) {
            return false;
        }
    }

    @Override
    public FileNode getNode(FileSession session, OlapPath absPath) throws RepositoryException {
        return node(session, absPath);
    }

    @Override
    public void delete(FileSession session, OlapPath absPath) throws RepositoryException {
        assertWritable(session, "delete");
        if (absPath.isEmpty()) {
            throw new RepositoryException("the repository root cannot be deleted");
        }
        final File file = node(session, absPath).file().__getUnderlying();
        final File meta = metaFile(file);
        try {
            if (file.isDirectory()) {
                FileUtils.deleteDirectory(file);
            } else {
                Files.delete(file.toPath());
                Files.deleteIfExists(meta.toPath());
            }
        } catch (IOException ex) {
            throw new RepositoryException("could not delete [" + absPath.toErrorPath() + "]", ex);
        }
    }

    @Override
    public void move(FileSession session, OlapPath fromPath, OlapPath toPath) throws RepositoryException {
        assertWritable(session, "move");
        final File from = node(session, fromPath).file().__getUnderlying();
        final File to = file(toPath);
        if (to.exists()) {
            throw new RepositoryException("the destination already exists [" + toPath.toErrorPath() + "]");
        }
        final File fromMeta = from.isFile() ? metaFile(from) : null;
        try {
            final File toParent = to.getParentFile();
            if (toParent != null && !toParent.exists()) {
                Files.createDirectories(toParent.toPath());
            }
            Files.move(from.toPath(), to.toPath());
            if (fromMeta != null && fromMeta.exists()) {
                Files.move(fromMeta.toPath(), metaFile(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            throw new RepositoryException("could not move [" + fromPath.toErrorPath() + "] to [" + toPath.toErrorPath() + "]", ex);
        }
    }

    @Override
    public void copy(FileSession session, OlapPath fromPath, OlapPath toPath) throws RepositoryException {
        assertWritable(session, "copy");
        final File from = node(session, fromPath).file().__getUnderlying();
        final File to = file(toPath);
        if (to.exists()) {
            throw new RepositoryException("the destination already exists [" + toPath.toErrorPath() + "]");
        }
        try {
            if (from.isDirectory()) {
                FileUtils.copyDirectory(from, to);
            } else {
                FileUtils.copyFile(from, to);
                final File fromMeta = metaFile(from);
                if (fromMeta.exists()) {
                    FileUtils.copyFile(fromMeta, metaFile(to));
                }
            }
        } catch (IOException ex) {
            throw new RepositoryException("could not copy [" + fromPath.toErrorPath() + "] to [" + toPath.toErrorPath() + "]", ex);
        }
    }

    @Override
    @Nullable
    public FileNode getParentX(FileSession session, FileNode node) throws RepositoryException {
        final OlapPath path = node.getPath();
        if (path.isEmpty()) {
            return null;
        }
        return node(session, path.getParentOrRoot());
    }

    @Override
    public boolean isSame(FileSession session, FileNode node, FileNode otherNode) throws RepositoryException {
        return node.getPath().equals(otherNode.getPath());
    }

    @Override
    public boolean isChildOf(FileSession session, FileNode node, FileNode parentNode) throws RepositoryException {
        return isAncestorOf(session, parentNode.getPath(), node.getPath());
    }

    @Override
    public void deleteNode(FileSession session, FileNode node, OlapPath relPath) throws RepositoryException {
        delete(session, node.getPath().append(relPath));
    }

    /**
     * The child nodes sorted by name.
     */
    @Override
    public FileNodeIterator getChildNodes(FileSession session, FileNode node) throws RepositoryException {
        final File directory = node.file().__getUnderlying();
        final File[] files = directory.listFiles();
        if (files == null) {
            return new FileNodeIteratorEmpty();
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        final OlapPath parentPath = node.getPath();
        final List<FileNode> nodes = new ArrayList<>();
        for (File child : files) {
            final OlapPath childPath = parentPath.append(FilePathUtils.createFromFileName(child.getName()));
            if (!isHidden(childPath, child)) {
                nodes.add(new FileNode(session, olapFile(childPath)));
            }
        }
        return new FileNodeIterator(nodes);
    }

    @Override
    public FileNode addDirectory(FileSession session, FileNode parentNode, OlapPath relPath) throws RepositoryException {
        assertWritable(session, "add-directory");
        final OlapPath path = parentNode.getPath().append(relPath);
        final File directory = file(path);
        if (directory.exists() && !directory.isDirectory()) {
            throw new RepositoryException("a file already exists [" + path.toErrorPath() + "]");
        }
        try {
            Files.createDirectories(directory.toPath());
        } catch (IOException ex) {
            throw new RepositoryException("could not add the directory [" + path.toErrorPath() + "]", ex);
        }
        return node(session, path);
    }

    /**
     * Writes (or overwrites) the file; a file not inheriting the permissions of its label gets a
     * meta file saying so.
     */
    @Override
    public FileNode addFile(FileSession session, FileNode parentNode, OlapPath relPath, boolean applyInheritedPermissions, InputStream content) throws RepositoryException {
        assertWritable(session, "add-file");
        final OlapPath path = parentNode.getPath().append(relPath);
        final File file = file(path);
        if (file.isDirectory()) {
            throw new RepositoryException("a directory already exists [" + path.toErrorPath() + "]");
        }
        write(path, file, content);
        if (!applyInheritedPermissions) {
            saveMeta(file, new NodeMeta(false, new ArrayList<>()));
        }
        return node(session, path);
    }

    private static void write(OlapPath path, File file, InputStream content) throws RepositoryException {
        Path tmp = null;
        try {
            final File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                Files.createDirectories(parent.toPath());
            }
            // written aside then moved, so that a reader never sees a partial file
            tmp = Files.createTempFile(parent != null ? parent.toPath() : file.getAbsoluteFile().getParentFile().toPath(), CdVFileSystem.TMP_PREFIX, ".tmp");
            Files.copy(content, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            tmp = null;
        } catch (IOException ex) {
            throw new RepositoryException("could not write the file [" + path.toErrorPath() + "]", ex);
        } finally {
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ex) {
                    OlapLoggers.DOC_REPOSITORY.warn("[docs] could not delete the temporary file [" + tmp + "]", ex);
                }
            }
        }
    }

    // meta (permissions)

    @Override
    public NodeMeta getMeta(FileSession session, FileNode node) throws RepositoryException {
        final File meta = metaFile(node.file().__getUnderlying());
        if (!meta.exists()) {
            return new NodeMeta();
        }
        try (InputStream in = Files.newInputStream(meta.toPath())) {
            return NodeMeta.load(in);
        } catch (IOException | RuntimeException ex) {
            throw new RepositoryException("could not read the meta-information of [" + node.getPath().toErrorPath() + "]", ex);
        }
    }

    @Override
    public void updatePermissions(FileSession session, FileNode node, List<OlapDocsSharing> sharings) throws RepositoryException {
        final NodeMeta current = getMeta(session, node);
        updatePermissions(session, node, current.isApplyInheritedPermissions(), sharings);
    }

    @Override
    public void updatePermissions(FileSession session, FileNode node, boolean applyInheritedPermissions, List<OlapDocsSharing> sharings) throws RepositoryException {
        assertWritable(session, "update-permissions");
        saveMeta(node.file().__getUnderlying(), new NodeMeta(applyInheritedPermissions, sharings));
    }

    private static void saveMeta(File file, NodeMeta meta) throws RepositoryException {
        final File metaFile = metaFile(file);
        try {
            if (meta.isEmpty()) {
                Files.deleteIfExists(metaFile.toPath());
                return;
            }
            try (OutputStream out = Files.newOutputStream(metaFile.toPath())) {
                meta.save(out, false);
            }
        } catch (IOException ex) {
            throw new RepositoryException("could not save the meta-information of [" + file.getName() + "]", ex);
        }
    }

    // content

    @Override
    public void updateDocContent(FileSession session, FileNode node, InputStream content) throws RepositoryException {
        assertWritable(session, "update-content");
        final File file = node.file().__getUnderlying();
        if (!file.isFile()) {
            throw new RepositoryException("not a file [" + node.getPath().toErrorPath() + "]");
        }
        write(node.getPath(), file, content);
    }

    /**
     * Sets the mime type (from the extension) and editable flag of the doc, and its content when
     * asked (read from the file on demand).
     */
    @Override
    public void getDocContent(FileSession session, FileNode node, OlapDocsDoc doc, boolean withContent) throws RepositoryException {
        final File file = node.file().__getUnderlying();
        if (!file.isFile()) {
            throw new PathNotFoundException(node.getPath().toErrorPath());
        }
        final String name = node.getName().getName();
        final String mimeType = mimeTypes.getMimeTypeByExtension(name);
        doc.setMimeType(mimeType);
        doc.setFileEditable(mimeTypes.isEditable(mimeType));
        if (withContent) {
            final Path path = file.toPath();
            doc.setDocFile(new OlapDocsDocFile(name, mimeType, doc.getCharset(), () -> Files.newInputStream(path)));
        }
    }

    @Override
    public Binary getDocContent(FileSession session, FileNode node) throws RepositoryException {
        final File file = node.file().__getUnderlying();
        if (!file.isFile()) {
            throw new PathNotFoundException(node.getPath().toErrorPath());
        }
        return new Binary(file.toPath());
    }

    // dashboards application

    /**
     * Installs the application from the zip (entries accepted by the filter) into app; the current
     * application is first moved into backups/&lt;timestamp&gt;/&lt;app name&gt; when asked,
     * deleted otherwise.
     */
    @Override
    public void installWebDashboards(FileSession session, OlapPath app, OlapPath backups, File zipFile, Predicate<String> entryNameFilter, boolean backup) throws RepositoryException {
        assertWritable(session, "install-dashboards");
        final File appDir = file(app);
        try {
            if (appDir.exists()) {
                if (backup) {
                    final String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
                    final File backupDir = new File(file(backups.append(OlapPathEntry.create(timestamp))), appDir.getName());
                    Files.createDirectories(backupDir.getParentFile().toPath());
                    Files.move(appDir.toPath(), backupDir.toPath());
                    OlapLoggers.DOC_REPOSITORY.info("[docs] dashboards application backup [" + backupDir.getAbsolutePath() + "]");
                } else {
                    FileUtils.deleteDirectory(appDir);
                }
            }
            Files.createDirectories(appDir.toPath());
            final Path appRoot = appDir.toPath().toAbsolutePath().normalize();
            try (ZipFile zip = new ZipFile(zipFile)) {
                final Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();
                    final String name = entry.getName();
                    if (!entryNameFilter.test(name)) {
                        continue;
                    }
                    final Path target = appRoot.resolve(name).normalize();
                    if (!target.startsWith(appRoot)) {
                        throw new RepositoryException("invalid zip entry [" + name + "]");
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            throw new RepositoryException("could not install the dashboards application from [" + zipFile.getName() + "]", ex);
        }
    }

    /**
     * Replaces the application with the one of backups/&lt;timestamp&gt;/&lt;app name&gt;.
     */
    @Override
    public void installWebDashboardsFromBackup(FileSession session, OlapPath app, OlapPath backups, String timestamp) throws RepositoryException {
        assertWritable(session, "install-dashboards-backup");
        final File appDir = file(app);
        final File backupDir = new File(file(backups.append(OlapPathEntry.create(timestamp))), appDir.getName());
        if (!backupDir.isDirectory()) {
            throw new PathNotFoundException(backups.append(OlapPathEntry.create(timestamp)).toErrorPath());
        }
        try {
            if (appDir.exists()) {
                FileUtils.deleteDirectory(appDir);
            }
            FileUtils.copyDirectory(backupDir, appDir);
        } catch (IOException ex) {
            throw new RepositoryException("could not install the dashboards application backup [" + timestamp + "]", ex);
        }
    }

    private static void assertWritable(FileSession session, String operation) {
        if (session.isReadOnly()) {
            throw new RuntimeException("internal error: read-only connection (" + operation + ")");
        }
    }
}
