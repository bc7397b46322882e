package rallemex.dorvefen.builder.datasource.file;

import rallemex.common.utils.CdLineReader;
import rallemex.dorvefen.builder.common.OlapAbstractFileSystem;
import rallemex.dorvefen.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.fs.OlapFileNameFilter;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Connection to the files of a file based data source.
 */
public class OlapBuilderDirectoryConnection<DATASOURCE extends OlapBuilderBaseDataSource> extends OlapBuilderAbstractConnection<DATASOURCE> {

    /**
     * Opened and closed together with this connection through onOpen and onClose; every file
     * access below first checks the connection is open.
     */
    private final OlapAbstractFileSystem fileSystem;

    public OlapBuilderDirectoryConnection(DATASOURCE dataSource, OlapAbstractFileSystem fileSystem) {
        super(dataSource);
        this.fileSystem = fileSystem;
    }

    public OlapAbstractFileSystem getFileSystem() {
        return fileSystem;
    }

    @Override
    protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
        fileSystem.onOpen(context);
    }

    @Override
    protected void onClose() {
        fileSystem.onClose();
    }

    public boolean isFileExist(OlapRuntimeContext context, String fileName) {
        assertIsOpen();
        return fileSystem.fileExists(context, fileName);
    }

    public List<String> listLocalFileNames(OlapFileNameFilter filter) {
        assertIsOpen();
        return fileSystem.listLocalFileNames(filter);
    }

    public CdLineReader createLineReader(OlapRuntimeContext context, String fileName, String fileEncoding) {
        assertIsOpen();
        return fileSystem.createLineReader(context, fileName, fileEncoding);
    }

    public CdLineReader createMultiFileReader(OlapRuntimeContext context, @Nullable Predicate<String> fileFilter, String fileEncoding) {
        assertIsOpen();
        // Files are always read in name order (sorted is true), so rows come out in the same order
        // on every run. With the local file system, a null filter takes every regular file.
        return fileSystem.createMultiFileReader(context, true, fileFilter, fileEncoding);
    }
}
