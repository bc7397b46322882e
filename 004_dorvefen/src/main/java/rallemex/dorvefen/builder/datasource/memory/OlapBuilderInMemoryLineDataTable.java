package rallemex.dorvefen.builder.datasource.memory;

import rallemex.dorvefen.builder.datasource.file.OlapBuilderLineDataTable;
import rallemex.dorvefen.builder.goodies.headerdef.column.OlapBuilderColumnDefinitionParser;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A line table whose text is held by the table itself.
 */
@XmlRootElement(name = "inMemoryLineDataTable")
public class OlapBuilderInMemoryLineDataTable extends OlapBuilderLineDataTable {

    /**
     * The whole text, including the header line when withHeader is set.
     */
    @XmlElement(name = "data")
    private String data;

    @SuppressWarnings("unused")
    private OlapBuilderInMemoryLineDataTable() {
    }

    private OlapBuilderInMemoryLineDataTable(String name, String data, String columnSeparator, boolean withHeader) {
        // The stored separator is escaped, e.g. a tab becomes a backslash and t. The split below
        // uses the raw separator.
        super(name, StringEscapeUtils.escapeJava(columnSeparator));
        this.data = data;
        setWithHeader(withHeader);
    }

    /**
     * A table of the data source whose first line is the header (column names, with their type
     * when written "name &lt;TYPE&gt;").
     */
    public static OlapBuilderInMemoryLineDataTable __create(OlapBuilderInMemoryDataSource dataSource, String name, String data, String columnSeparator) {
        OlapBuilderInMemoryLineDataTable table = new OlapBuilderInMemoryLineDataTable(name, data, columnSeparator, true);
        int eol = data.indexOf('\n');
        // The header ends at the first newline; text without one is all header.
        String header = eol == -1 ? data : data.substring(0, eol);
        OlapBuilderColumnDefinitionParser parser = OlapBuilderColumnDefinitionParser.getInstance();
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
        // The separator is taken literally, e.g. "|" is not a regex. The -1 keeps trailing empty
        // definitions, so "a;b;" gives three.
        for (String columnDefinition : header.split(Pattern.quote(columnSeparator), -1)) {
            // Trimming also drops a \r left by CRLF lines.
            OlapBuilderDataColumn column = parser.parse(columnDefinition.trim());
            columns.add(column);
        }
        table.setAllColumns(columns);
        // Registering the table is what lets the connection find its text by file name.
        dataSource.addTable(table);
        return table;
    }

    /**
     * A table of the data source whose lines (no header) hold the values of the given columns.
     */
    public static OlapBuilderInMemoryLineDataTable __createWithColumns(OlapBuilderInMemoryDataSource dataSource, String name, String data, String columnSeparator,
                                                                       List<IOlapBuilderDataColumnDef> columns) {
        OlapBuilderInMemoryLineDataTable table = new OlapBuilderInMemoryLineDataTable(name, data, columnSeparator, false);
        table.setAllColumns(columns);
        dataSource.addTable(table);
        return table;
    }

    public String getData() {
        return data;
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "In Memory Table";
    }
}
