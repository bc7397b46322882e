package rallemex.dorvefen.builder.common;

import rallemex.common.utils.CdBufferedLineReader;
import rallemex.common.utils.CdLineReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.fs.OlapFileNameFilter;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * The files a file based data source reads (a local directory, a cloud bucket...). File names
 * come from schema definitions and users: implementations must not give access outside their
 * root.
 */
public abstract class OlapAbstractFileSystem {

    public abstract void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException;

    public abstract void onClose();

    /**
     * The file name comes from schemas or users and must be resolved inside the file system's
     * root. fileEncoding is passed even though a stream of bytes is returned.
     */
    public abstract InputStream getInputStream(OlapRuntimeContext context, String untrustedFileName, String fileEncoding);

    public abstract BufferedReader getReader(OlapRuntimeContext context, String untrustedFileName, String fileEncoding);

    /**
     * One reader supplier per file accepted by the filter (all files when null).
     */
    public abstract List<Supplier<BufferedReader>> getMultiFileBufferedReaders(OlapRuntimeContext context, @Nullable Predicate<String> fileFilter,
                                                                              boolean sorted, String fileEncoding);

    /**
     * The lines of the files accepted by the filter, one file after the other.
     */
    public abstract CdLineReader createMultiFileReader(OlapRuntimeContext context, boolean sorted, @Nullable Predicate<String> fileFilter,
                                                       String fileEncoding);

    public abstract List<String> listLocalFileNames(OlapFileNameFilter filter);

    public abstract boolean fileExists(OlapRuntimeContext context, String untrustedFileName);

    /**
     * Where the file is, as shown in error messages.
     */
    public abstract String getUnderlyingAbsolutePathForUserError(OlapRuntimeContext context, @Nullable String untrustedFileName);

    /**
     * Opens the file through getReader, so the same name checks apply as for any other read.
     */
    public CdLineReader createLineReader(OlapRuntimeContext context, String untrustedFileName, String fileEncoding) {
        // Nothing here closes the reader. It is left to whoever holds the returned line reader,
        // which also receives the file name.
        return new CdBufferedLineReader(getReader(context, untrustedFileName, fileEncoding), untrustedFileName);
    }
}
