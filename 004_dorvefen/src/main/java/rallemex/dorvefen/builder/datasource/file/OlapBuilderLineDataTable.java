package rallemex.dorvefen.builder.datasource.file;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdLineReader;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderFileLineDataTableValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

/**
 * A table read from text files whose lines hold values split by a column separator (no quoting);
 * lines starting with the comment marker are skipped.
 */
@XmlRootElement(name = "lineDataTable")
public class OlapBuilderLineDataTable extends OlapBuilderBaseFileDataTable {
    public static final CdProperty COLUMN_SEPARATOR = new CdReadWriteProperty(OlapBuilderLineDataTable.class, "columnSeparator");
    public static final CdProperty COMMENT_MARKER = new CdReadWriteProperty(OlapBuilderLineDataTable.class, "commentMarker");
    public static final CdProperty WITH_HEADER = new CdReadWriteProperty(OlapBuilderLineDataTable.class, "withHeader");

    /**
     * Stored Java-escaped ("\\t" for a tab).
     */
    @XmlAttribute
    private String columnSeparator = "\\t";
    @XmlAttribute
    @Nullable
    private String commentMarker;
    /**
     * Defaults to true, so the first line is taken as the header unless this is turned off.
     */
    @XmlAttribute
    private boolean withHeader = true;

    public OlapBuilderLineDataTable() {
    }

    /**
     * The separator is expected in the stored, Java-escaped form ("\\t" rather than a tab
     * character).
     */
    public OlapBuilderLineDataTable(String fileName, String columnSeparator) {
        super(fileName);
        this.columnSeparator = columnSeparator;
    }

    @Override
    public OlapBuilderLineScanner createLineScanner(OlapBuilderDirectoryConnection openedConnection, CdLineReader lineReader) {
        // The stored form is unescaped ("\\t" becomes a tab) and then quoted. Characters such as
        // "|" or "." therefore split literally and are not read as regex syntax.
        String separator = StringEscapeUtils.unescapeJava(getColumnSeparator());
        Pattern splitter = Pattern.compile(Pattern.quote(separator));
        String marker = getCommentMarker();
        return new OlapBuilderLineScanner(getName(), lineReader) {
            // Counts every line read, including skipped comment lines, so it matches the line in
            // the file. It is never reset, so with several files the count continues from the
            // previous file.
            private int lineNumber;

            @Override
            @Nullable
            public String[] nextValues() throws IOException {
                String line;
                do {
                    line = lineReader.readLine();
                    if (line == null) {
                        return null;
                    }
                    lineNumber++;
                } while (marker != null && !marker.isEmpty() && line.startsWith(marker));
                // A limit of -1 keeps trailing empty values: "a\tb\t" gives ["a", "b", ""] rather
                // than two values. An empty line gives [""].
                return splitter.split(line, -1);
            }

            @Override
            public int getLineNumber() {
                return lineNumber;
            }
        };
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "Text Table";
    }

    @Override
    @Nullable
    public String getCommentMarker() {
        return commentMarker;
    }

    public void setCommentMarker(@Nullable String commentMarker) {
        this.commentMarker = commentMarker;
    }

    /**
     * A separator different from the column one: ";" for "," columns, "," otherwise.
     */
    @Override
    public String getArrayValueSeparator() {
        // Compares the unescaped form. A stored "," gives ";", and the default "\\t" gives ",".
        return ",".equals(StringEscapeUtils.unescapeJava(getColumnSeparator())) ? ";" : ",";
    }

    @Override
    public String getColumnSeparator() {
        return columnSeparator;
    }

    public void setColumnSeparator(String columnSeparator) {
        this.columnSeparator = columnSeparator;
    }

    @Override
    public boolean isWithHeader() {
        return withHeader;
    }

    public void setWithHeader(boolean withHeader) {
        this.withHeader = withHeader;
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderDataSource<OlapBuilderDirectoryConnection>, IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection>> getValidator() {
        return new OlapBuilderFileLineDataTableValidator();
    }
}
