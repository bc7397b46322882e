package rallemex.dorvefen.builder.datasource.file;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdLineReader;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.goodies.headerdef.column.OlapBuilderColumnDefinitionParser;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.OlapBuilderAbstractTableRow;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * A table read from text files: a single file, or all the files matching a name pattern ('*' and
 * '?' wildcards). The files may be partitioned: the partition of a file is extracted from its
 * name by the partitioning strategy (a regular expression, its first group when it has one).
 */
public abstract class OlapBuilderBaseFileDataTable extends OlapBuilderBaseDataTable<OlapBuilderDirectoryConnection> {
    public static final CdProperty FILE_ENCODING = new CdReadWriteProperty(OlapBuilderBaseFileDataTable.class, "fileEncoding");
    public static final CdProperty PARTITIONING_STRATEGY = new CdReadWriteProperty(OlapBuilderBaseFileDataTable.class, "partitioningStrategy");
    public static final CdProperty STRING_DATE_CONVERTER = new CdReadWriteProperty(OlapBuilderBaseFileDataTable.class, "stringDateConverter");

    @XmlAttribute
    private String fileEncoding = "UTF-8";
    @XmlAttribute
    @Nullable
    private String partitioningStrategy;
    @XmlAttribute
    @Nullable
    private String stringDateConverter;

    protected OlapBuilderBaseFileDataTable() {
    }

    protected OlapBuilderBaseFileDataTable(String fileName) {
        super(fileName);
    }

    /**
     * Extracts the partition of a file from its name.
     */
    @FunctionalInterface
    public interface PartitionExtractor {
        String extract(String fileName);
    }

    public abstract OlapBuilderLineScanner createLineScanner(OlapBuilderDirectoryConnection openedConnection, CdLineReader lineReader);

    @Nullable
    public abstract String getCommentMarker();

    public abstract String getArrayValueSeparator();

    @Nullable
    public abstract String getColumnSeparator();

    public abstract boolean isWithHeader();

    public String getFileEncoding() {
        return fileEncoding == null || fileEncoding.isEmpty() ? "UTF-8" : fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    @Nullable
    public String getPartitioningStrategy() {
        return partitioningStrategy;
    }

    public void setPartitioningStrategy(@Nullable String partitioningStrategy) {
        this.partitioningStrategy = partitioningStrategy;
    }

    @Nullable
    public String getStringDateConverter() {
        return stringDateConverter;
    }

    /**
     * The format of the dates written as text: "dateFormat[_&amp;_dateTimeFormat]" (or "epoch").
     */
    public void setStringDateConverter(@Nullable String stringDateConverter) {
        this.stringDateConverter = stringDateConverter;
    }

    @Override
    public boolean isNameReadOnly() {
        return false;
    }

    public boolean isSingleFile() {
        String name = getFileName();
        // Any '*' or '?' makes the name a pattern, read through the multi-file reader even when
        // only one file matches.
        return name.indexOf('*') == -1 && name.indexOf('?') == -1;
    }

    @Override
    public boolean hasTablePartitioning() {
        // An empty strategy counts as no partitioning.
        return partitioningStrategy != null && !partitioningStrategy.isEmpty();
    }

    private Predicate<String> createFileNameFilter() {
        StringBuilder regex = new StringBuilder();
        // Every other character is quoted, so '.', '(' or '$' in a file name match themselves.
        // E.g. "sales-?.csv" matches "sales-1.csv" but not "sales-12.csv".
        for (char c : getFileName().toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        Pattern pattern = Pattern.compile(regex.toString());
        // matches() requires the whole file name to fit the pattern, not just a part of it.
        return name -> pattern.matcher(name).matches();
    }

    /**
     * The lines of the file(s) of the table.
     */
    @Nullable
    public CdLineReader createLineReader(OlapRuntimeContext context, OlapBuilderDirectoryConnection connection) {
        return createLineReader(context, connection, null);
    }

    private CdLineReader createLineReader(OlapRuntimeContext context, OlapBuilderDirectoryConnection connection, @Nullable Predicate<String> partitionFilter) {
        if (isSingleFile()) {
            // A single file is opened directly; the partition filter only narrows the file list of
            // a pattern.
            return connection.createLineReader(context, getFileName(), getFileEncoding());
        }
        Predicate<String> filter = createFileNameFilter();
        // A file is read only when both the name pattern and the partition filter accept it.
        return connection.createMultiFileReader(context, partitionFilter == null ? filter : filter.and(partitionFilter), getFileEncoding());
    }

    public PartitionExtractor createPartitionExtractor() {
        // Throws NullPointerException when no strategy is set, so call it only when
        // hasTablePartitioning is true.
        Pattern pattern = Pattern.compile(Objects.requireNonNull(partitioningStrategy));
        return fileName -> {
            Matcher matcher = pattern.matcher(fileName);
            // find() looks for the expression anywhere in the name. A file name with no match
            // fails with WRONG_PARTITION_STRATEGY instead of being skipped.
            if (!matcher.find()) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.WRONG_PARTITION_STRATEGY, partitioningStrategy, fileName);
            }
            // E.g. the strategy "part(\d+)" on "sales-part7.csv" gives "7", while "part\d+" gives
            // the whole match, "part7".
            return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
        };
    }

    /**
     * The columns named by the header line (with their type when written "name &lt;TYPE&gt;"), or
     * "Column n" string columns when the files have no header.
     */
    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, OlapBuilderDirectoryConnection connection,
                                                                            OlapBuilderErrorManager errorManager) throws Exception {
        // The first record decides the columns; with several files, it is the first line of the
        // first file the reader opens.
        try (OlapBuilderLineScanner scanner = createLineScanner(connection, createLineReader(context, connection))) {
            String[] firstLine = scanner.nextValues();
            List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
            // Empty input gives no columns, not an error.
            if (firstLine == null) {
                return columns;
            }
            OlapBuilderColumnDefinitionParser parser = OlapBuilderColumnDefinitionParser.getInstance();
            for (int ii = 0; ii < firstLine.length; ii++) {
                // Without a header, the first line only counts the columns: 3 values give "Column
                // 1" to "Column 3", all of type string.
                OlapBuilderDataColumn column = isWithHeader()
                                               ? parser.parse(firstLine[ii].trim())
                                               : new OlapBuilderDataColumn(OlapBuilderInputType.STRING, OlapBuilderInputType.STRING.getName(), "Column " + (ii + 1));
                // The index is the position of the value in the line; readers pick cells by this
                // index.
                column.setIndex(ii);
                columns.add(column);
            }
            return columns;
        }
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderDirectoryConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                                                                                   int maxRowCount) {
        return new FileRowReader(context, connectionPool, maxRowCount, null);
    }

    @Override
    protected List<IOlapBuilderTablePartitionKey> doGetPartitionKeys(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                                                     @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions) {
        OlapBuilderDirectoryConnection connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), getDataSource());
        // Several files of one partition give a single key, kept in the order first seen.
        Set<String> names = new LinkedHashSet<>();
        try {
            CdLineReader lineReader = createLineReader(context.asRuntimeContext(), connection);
            if (lineReader != null) {
                PartitionExtractor extractor = createPartitionExtractor();
                // Each file name is mapped to its partition; a name the strategy does not match
                // aborts the listing.
                lineReader.forEachFileName(fileName -> names.add(extractor.extract(fileName)));
                lineReader.closeQuietly();
            }
        } finally {
            // Released in finally, so the pooled connection is returned even when listing or
            // extraction throws.
            connectionPool.releaseOpenedConnection(connection);
        }
        List<IOlapBuilderTablePartitionKey> keys = new ArrayList<>();
        for (String name : names) {
            // With no request, every partition found is kept; a requested key with no file behind
            // it gives no reader.
            if (requestedPartitions == null || requestedPartitions.getKeys().contains(name)) {
                keys.add(new FilePartitionKey(name));
            }
        }
        return keys;
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderDirectoryConnection> doCreatePartitionTableRowReaders(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                                                                                         IOlapBuilderTablePartitionKey partitionKey) {
        return new FileRowReader(context, connectionPool, -1, partitionKey);
    }

    private static final class FilePartitionKey extends OlapBuilderAbstractTablePartitionKey {
        FilePartitionKey(String name) {
            super(OlapBuilderInputType.STRING, name);
        }
    }

    /**
     * Reads the values of the lines (skipping the header line of each file): cells are trimmed,
     * empty cells are null, array cells are split on the array value separator.
     */
    private final class FileRowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderBaseFileDataTable, OlapBuilderDirectoryConnection> {
        @Nullable
        private final IOlapBuilderTablePartitionKey partitionKey;
        private OlapBuilderLineScanner scanner;
        @Nullable
        private String currentFileName;

        FileRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, @Nullable IOlapBuilderTablePartitionKey partitionKey) {
            super(context, connectionPool, maxRowCount, OlapBuilderBaseFileDataTable.this, OlapBuilderBaseFileDataTable.this.getName());
            this.partitionKey = partitionKey;
        }

        @Override
        @Nullable
        public IOlapBuilderTablePartitionKey getPartitionKey() {
            return partitionKey;
        }

        @Override
        public String getName() {
            // A partition reader reports its partition name, which also ends up in its IO error
            // messages.
            return partitionKey == null ? super.getName() : partitionKey.getName();
        }

        @Override
        public void doInit() {
            initConnection();
            extractStringToDateConverter(null, stringDateConverter);
            Predicate<String> partitionFilter = null;
            if (partitionKey != null) {
                PartitionExtractor extractor = createPartitionExtractor();
                // The partition of each candidate file is extracted again; only files whose
                // partition equals the key's string value are read.
                partitionFilter = fileName -> partitionKey.getStrValue().equals(extractor.extract(fileName));
            }
            scanner = createLineScanner(connection, createLineReader(context.asRuntimeContext(), connection, partitionFilter));
            // Reset so that the first record read is treated as the start of a new file.
            currentFileName = null;
        }

        @Override
        public boolean isRowSafe() {
            return true;
        }

        @Override
        @Nullable
        public IOlapBuilderTableRow doNextRow() {
            try {
                while (true) {
                    String[] values = scanner.nextValues();
                    if (values == null) {
                        return null;
                    }
                    String fileName = scanner.getCurrentFileName();
                    // A change of file name marks the first record of a file. Each file carries
                    // its own header, which is skipped when the table has one.
                    boolean newFile = !Objects.equals(fileName, currentFileName);
                    currentFileName = fileName;
                    if (newFile && isWithHeader()) {
                        continue;
                    }
                    // Blank lines, meaning no value or a single blank value, are skipped and not
                    // returned as rows.
                    if (values.length == 0 || (values.length == 1 && values[0].trim().isEmpty())) {
                        continue;
                    }
                    return createRow(values);
                }
            } catch (IOException ex) {
                // IO failures surface as OlapBuilderErrorException carrying the reader name.
                throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage(), getName());
            }
        }

        private IOlapBuilderTableRow createRow(String[] values) {
            // Cells are converted only when a column is asked for, working from the raw strings of
            // the line.
            return new OlapBuilderAbstractTableRow() {
                @Override
                @Nullable
                protected Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
                    int index = columnDef.getIndex();
                    // A short line gives null for its missing trailing columns.
                    if (index < 0 || index >= values.length) {
                        return null;
                    }
                    // Cells are trimmed, so a cell made only of spaces is null.
                    String value = values[index].trim();
                    if (value.isEmpty()) {
                        return null;
                    }
                    if (columnDef.isArray()) {
                        // The separator is quoted, so '|' or '.' split literally. Limit -1 keeps
                        // empty items: "a;;b" gives [a, , b], and "a;" gives [a, ].
                        String[] items = value.split(Pattern.quote(getArrayValueSeparator()), -1);
                        List<String> list = new ArrayList<>(items.length);
                        for (String item : items) {
                            list.add(item.trim());
                        }
                        return list;
                    }
                    // Dates are parsed only when a converter is configured; otherwise the trimmed
                    // string is returned as is.
                    if (hasStringToDate() && columnDef.getType().isDateType()) {
                        return parseStringToDate(columnDef, value);
                    }
                    return value;
                }
            };
        }

        @Override
        public void done() {
            // scanner is null when done runs without doInit having reached the scanner creation.
            if (scanner != null) {
                scanner.close();
            }
            super.done();
        }
    }
}
