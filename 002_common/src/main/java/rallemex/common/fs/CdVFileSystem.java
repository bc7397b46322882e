package rallemex.common.fs;

import rallemex.common.exception.CdException;
import rallemex.common.fs.revision.CdVFileRevAction;
import rallemex.common.fs.revision.CdVFileRevHelperConf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The file operations of the server, in one place: directories setup, deletion, temporary files
 * and files saved with their revisions.
 * <p>
 * The revisions of a file are kept in the folder REV_FOLDER beside it, in a sub-folder named
 * after the file: one zip per saved version, named after its UTC timestamp
 * (yyyy-MM-dd HH-mm-ss SSS zzz.zip), holding the content (entry CONTENT_ENTRY) and the actions
 * (entry ACTIONS_ENTRY, a properties file).
 */
public class CdVFileSystem {

    public static final Logger LOGGER = LogManager.getLogger("dorveFen.vfs");

    /**
     * Matched by exact name in isRevFolder; the revisions of dir/a.mdx go into dir/.rev/a.mdx/.
     */
    public static final String REV_FOLDER = ".rev";
    public static final String CONTENT_ENTRY = "content";
    public static final String ACTIONS_ENTRY = "actions.properties";

    /**
     * The name of the temporary files and directories starts with it.
     */
    public static final String TMP_PREFIX = "~vfs-tmp-";

    public CdVFileSystem() {
    }

    /**
     * Only checks; it never creates the directory, unlike validateDirectoryOnStartup.
     */
    public static void assertDirectory(final String name, final File directory) throws CdException {
        if (!directory.isDirectory()) {
            throw new CdException("the " + name + " directory [" + directory.getAbsolutePath() + "] is not an existing directory");
        }
    }

    /**
     * Creates the directory (and its parents) when missing; true when created now.
     */
    public boolean validateDirectoryOnStartup(final File directory) throws IOException {
        // An existing plain file under that name is an error; it is not replaced.
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                throw new IOException("[" + directory.getAbsolutePath() + "] is not a directory");
            }
            return false;
        }
        // Also creates the missing parents; a directory that appeared in the meantime is not an
        // error.
        Files.createDirectories(directory.toPath());
        LOGGER.info("[vfs] directory created : " + directory.getAbsolutePath());
        return true;
    }

    /**
     * Copies a file (or a directory) of the installation into a directory being set up.
     */
    public void copyForDirectoryInitOnStartup(final File from, final File to) throws IOException {
        // A directory is copied with its content into to; a file is copied to the file to, not
        // into it.
        if (from.isDirectory()) {
            FileUtils.copyDirectory(from, to);
        } else {
            FileUtils.copyFile(from, to);
        }
    }

    /**
     * Creates only the last level; false when it already exists or a parent is missing.
     */
    public boolean mkdir(final File directory) {
        return directory.mkdir();
    }

    /**
     * Deletes a file or a directory with its content; true when nothing is left.
     */
    public boolean delete(final File file) {
        // Never throws; the result comes from looking on disk afterwards.
        return CdVFileSystemUtils.deleteQuietly(file);
    }

    public void moveDirectory(final File from, final File to) throws IOException {
        // Fails when to already exists.
        FileUtils.moveDirectory(from, to);
    }

    /**
     * Calls the action for each entry of the directory accepted by the filter.
     */
    public void forEachFile(final File directory, final DirectoryStream.Filter<? super Path> filter, final Consumer<CdVFilePath> action) throws IOException {
        // The stream is closed when done, also when the action throws.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory.toPath(), filter)) {
            for (final Path path : stream) {
                action.accept(new CdVFilePath(path));
            }
        }
    }

    public File createTmpFile(final CdVFileSystemTmpReason reason, final File tmpDirectory) throws IOException {
        // Gives names like "~vfs-tmp-ui-index-html-<random>.tmp"; the prefix lets isTemporary
        // recognize them.
        return Files.createTempFile(tmpDirectory.toPath(), TMP_PREFIX + reason.getPrefix() + "-", ".tmp").toFile();
    }

    public static boolean isTemporary(final Path path) {
        // getFileName is null for a root path, which is never temporary.
        final Path name = path.getFileName();
        return name != null && name.toString().startsWith(TMP_PREFIX);
    }

    public static boolean isRevFolder(final File file) {
        return REV_FOLDER.equals(file.getName());
    }

    /**
     * The file relative to the base directory (the file itself when not under it).
     */
    public static File toRelativePath(final File base, final File file) {
        // Both are made absolute and normalized, so '..' and relative forms compare alike;
        // startsWith compares whole name elements, so /a/bc is not under /a/b.
        final Path basePath = base.getAbsoluteFile().toPath().normalize();
        final Path filePath = file.getAbsoluteFile().toPath().normalize();
        if (!filePath.startsWith(basePath)) {
            return file;
        }
        return basePath.relativize(filePath).toFile();
    }

    /**
     * A valid file name: the characters not allowed in file names (on any OS) become '_'.
     */
    public static String toFileName(final String name) {
        final StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            // Control characters below 32 and <>:"/\|?* become '_', e.g. "a/b:c" gives "a_b_c";
            // the length is kept.
            sb.append(c < 32 || "<>:\"/\\|?*".indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString();
    }

    /**
     * Writes the content into the file (through a temporary file, then moved in place) and keeps
     * it as a new revision with the action.
     */
    public void saveOrUpdateWithRevision(final CdVFileRevHelperConf configuration, final File file, final InputStream content,
                                         final CdVFileRevAction action) throws IOException {
        // The content is first written in full to tmp, so a failing read never touches the target
        // file.
        final File tmp = Files.createTempFile(configuration.getTmpDirectory().toPath(), TMP_PREFIX, ".tmp").toFile();
        try {
            Files.copy(content, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);

            final File revDirectory = new File(new File(file.getParentFile(), REV_FOLDER), file.getName());
            Files.createDirectories(revDirectory.toPath());
            // A new instance per call, since SimpleDateFormat is not thread-safe; with all names
            // in UTC they sort in time order.
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Two saves in the same millisecond get the same name; newOutputStream truncates the
            // existing zip.
            final File revision = new File(revDirectory, df.format(new Date()) + ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(revision.toPath()))) {
                zip.putNextEntry(new ZipEntry(CONTENT_ENTRY));
                // Copied from tmp, since the input stream has already been consumed.
                Files.copy(tmp.toPath(), zip);
                zip.closeEntry();
                final Properties properties = new Properties();
                action.setupProperties(properties);
                zip.putNextEntry(new ZipEntry(ACTIONS_ENTRY));
                // Wrapped so that a close on this stream only flushes and the zip stays open for
                // closeEntry.
                properties.store(new NonClosingStream(zip), null);
                zip.closeEntry();
            }

            // The revision is written before the file is replaced; a failure up to here leaves the
            // old file as it was.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            // Replaces any old version; across file stores Files.move copies, then deletes.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.debug("[vfs] saved [" + file.getPath() + "] (" + configuration.getKind() + ") revision [" + revision.getName() + "]");
        } finally {
            // Runs on success too: after the move tmp no longer exists, and deleting it does
            // nothing.
            CdVFileSystemUtils.deleteQuietly(tmp);
        }
    }

    /**
     * Turns close into flush, keeping the underlying zip stream open.
     */
    private static class NonClosingStream extends java.io.FilterOutputStream {
        NonClosingStream(final OutputStream out) {
            super(out);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }
}
