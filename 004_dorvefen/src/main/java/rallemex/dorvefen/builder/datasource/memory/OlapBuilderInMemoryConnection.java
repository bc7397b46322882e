package rallemex.dorvefen.builder.datasource.memory;

import rallemex.common.utils.CdBufferedMultiLineReader;
import rallemex.common.utils.CdLineReader;
import rallemex.dorvefen.builder.common.OlapAbstractFileSystem;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.fs.OlapFileNameFilter;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Connection to an in-memory data source: the "files" are the texts held by its line tables.
 */
public class OlapBuilderInMemoryConnection extends OlapBuilderDirectoryConnection<OlapBuilderInMemoryDataSource> {

    public OlapBuilderInMemoryConnection(OlapBuilderInMemoryDataSource dataSource) {
        super(dataSource, new InMemoryFileSystem(dataSource));
    }

    private static final class InMemoryFileSystem extends OlapAbstractFileSystem {
        private final OlapBuilderInMemoryDataSource dataSource;

        InMemoryFileSystem(OlapBuilderInMemoryDataSource dataSource) {
            this.dataSource = dataSource;
        }

        private String getContent(String fileName) {
            String content = dataSource.getContent(fileName);
            if (content == null) {
                // A name with no matching line table fails with TABLE_NOT_FOUND. fileExists tests
                // the same lookup without throwing.
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_NOT_FOUND, fileName);
            }
            return content;
        }

        /**
         * Nothing to open or close, since the texts are held by the tables.
         */
        @Override
        public void onOpen(OlapRuntimeContext context) {
        }

        @Override
        public void onClose() {
        }

        @Override
        public InputStream getInputStream(OlapRuntimeContext context, String untrustedFileName, String fileEncoding) {
            // The encoding is ignored; the bytes are always UTF-8.
            return new ByteArrayInputStream(getContent(untrustedFileName).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public BufferedReader getReader(OlapRuntimeContext context, String untrustedFileName, String fileEncoding) {
            // Read straight from the string, so no encoding applies.
            return new BufferedReader(new StringReader(getContent(untrustedFileName)));
        }

        private List<String> getFileNames(@Nullable Predicate<String> fileFilter, boolean sorted) {
            // A null filter keeps every name. Unsorted names keep the order of the tables.
            List<String> names = dataSource.getContentNames().stream()
                                           .filter(name -> fileFilter == null || fileFilter.test(name))
                                           .collect(Collectors.toCollection(ArrayList::new));
            if (sorted) {
                // Plain string order, e.g. "b10" comes before "b9".
                Collections.sort(names);
            }
            return names;
        }

        @Override
        public List<Supplier<BufferedReader>> getMultiFileBufferedReaders(OlapRuntimeContext context, @Nullable Predicate<String> fileFilter, boolean sorted,
                                                                         String fileEncoding) {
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
            // Always sorted.
            return getFileNames(filter::accept, true);
        }

        @Override
        public boolean fileExists(OlapRuntimeContext context, String untrustedFileName) {
            return dataSource.getContent(untrustedFileName) != null;
        }

        @Override
        public String getUnderlyingAbsolutePathForUserError(OlapRuntimeContext context, @Nullable String untrustedFileName) {
            // Used for error messages only, e.g. "memory:demo/sales.csv".
            return "memory:" + dataSource.getName() + "/" + untrustedFileName;
        }
    }
}
