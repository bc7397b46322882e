package rallemex.dorvefen.builder.datasource.file;

import rallemex.common.utils.CdBufferedMultiLineReader;
import rallemex.common.utils.CdLineReader;
import rallemex.dorvefen.builder.common.OlapAbstractFileSystem;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.fs.OlapFileNameFilter;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * The files of a local directory; names resolving outside the directory are rejected.
 */
public class OlapBuilderLocalFileSystem extends OlapAbstractFileSystem {

    private final File directory;

    public OlapBuilderLocalFileSystem(File directory) {
        this.directory = directory;
    }

    @Override
    public void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
        // Fails at open time with the absolute path when the directory is missing or is not a
        // directory, instead of failing later on the first read.
        if (!directory.isDirectory()) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "directory not found", directory.getAbsolutePath());
        }
    }

    @Override
    public void onClose() {
    }

    /**
     * Both paths are normalized before the check so that ".." segments are already removed. With
     * root /data, "../etc/x" becomes /etc/x and is rejected. Path.startsWith compares whole name
     * elements, so /data2/x is not inside /data. An absolute name resolves to itself and passes
     * only when it lies under the root.
     */
    private File resolve(String untrustedFileName) {
        Path root = directory.toPath().toAbsolutePath().normalize();
        Path path = root.resolve(untrustedFileName).normalize();
        if (!path.startsWith(root)) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "invalid file name", untrustedFileName);
        }
        return path.toFile();
    }

    @Override
    public InputStream getInputStream(OlapRuntimeContext context, String untrustedFileName, String fileEncoding) {
        File file = resolve(untrustedFileName);
        try {
            return new FileInputStream(file);
        } catch (IOException ex) {
            throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage(), file.getAbsolutePath());
        }
    }

    @Override
    public BufferedReader getReader(OlapRuntimeContext context, String untrustedFileName, String fileEncoding) {
        try {
            // getInputStream already wraps open errors in OlapBuilderErrorException. The only
            // IOException left here is the unsupported encoding name thrown by InputStreamReader.
            return new BufferedReader(new InputStreamReader(getInputStream(context, untrustedFileName, fileEncoding), fileEncoding));
        } catch (IOException ex) {
            throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.CHAR_ENCODING_NOT_SUPPORTED, fileEncoding);
        }
    }

    private List<String> getFileNames(@Nullable Predicate<String> fileFilter, boolean sorted) {
        // Keeps only regular files, and the filter sees bare names. File.list returns null when
        // the directory cannot be listed; that case becomes an empty list.
        String[] names = directory.list((dir, name) -> new File(dir, name).isFile() && (fileFilter == null || fileFilter.test(name)));
        List<String> fileNames = new ArrayList<>();
        if (names != null) {
            Collections.addAll(fileNames, names);
        }
        if (sorted) {
            // Uses natural String order, so "f10" sorts before "f2".
            Collections.sort(fileNames);
        }
        return fileNames;
    }

    @Override
    public List<Supplier<BufferedReader>> getMultiFileBufferedReaders(OlapRuntimeContext context, @Nullable Predicate<String> fileFilter, boolean sorted,
                                                                     String fileEncoding) {
        // Each supplier opens its file only when it is called, so the files are not all open at
        // once. Every name still goes through the resolve check in getReader.
        return getFileNames(fileFilter, sorted).stream()
                                               .map(name -> (Supplier<BufferedReader>) () -> getReader(context, name, fileEncoding))
                                               .collect(Collectors.toList());
    }

    @Override
    public CdLineReader createMultiFileReader(OlapRuntimeContext context, boolean sorted, @Nullable Predicate<String> fileFilter, String fileEncoding) {
        return new CdBufferedMultiLineReader(getFileNames(fileFilter, sorted), name -> getReader(context, name, fileEncoding));
    }

    @Override
    public List<String> listLocalFileNames(OlapFileNameFilter filter) {
        return getFileNames(filter::accept, true);
    }

    @Override
    public boolean fileExists(OlapRuntimeContext context, String untrustedFileName) {
        return resolve(untrustedFileName).isFile();
    }

    @Override
    public String getUnderlyingAbsolutePathForUserError(OlapRuntimeContext context, @Nullable String untrustedFileName) {
        // Builds the path without the resolve check, so it never throws on a name outside the
        // directory. A null name gives the directory itself.
        return untrustedFileName == null ? directory.getAbsolutePath() : new File(directory, untrustedFileName).getAbsolutePath();
    }
}
